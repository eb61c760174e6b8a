/*
 * Shows the splash layout, makes sure an installation ID is stored, then routes the user after
 * SPLASH_DELAY milliseconds. If no ID is saved, it is fetched once from Firebase Installations,
 * and the delay starts only when that lookup completes. Routing follows the stored state: no PIN
 * goes to PIN creation, a PIN with a read QR code goes to the device list, and a PIN alone goes to
 * login. onDestroy cancels any route still pending.
 */
package com.belvovio.fourgate.ui.splash

import android.os.Bundle
import android.os.Handler
import com.belvovio.fourgate.BaseActivity
import com.belvovio.fourgate.R
import com.belvovio.fourgate.ui.auth.AuthScope
import com.google.firebase.installations.FirebaseInstallations

class SplashActivity : BaseActivity() {

    private var mDelayHandler: Handler? = null

    /**
     * Runs after the delay; if the activity is already finishing, it does not navigate.
     */
    private val mRunnable = Runnable {
        if (!isFinishing) {
            if (preferenceHelper.pinApp != null) {
                if (preferenceHelper.qrCodeRead) goToDevicesList()
                else goToLogin()
            } else goToAuth(AuthScope.INSERT_NEW_PIN)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (preferenceHelper.installationId == null) fetchInstallationId()
        else startChangingActivity()
    }

    private fun fetchInstallationId() {
        FirebaseInstallations
            .getInstance()
            .id
            .addOnCompleteListener {
                // On failure nothing is stored, so the next launch fetches again, but navigation
                // still goes ahead.
                if (it.isSuccessful) preferenceHelper.installationId = it.result
                startChangingActivity()
            }
    }

    private fun startChangingActivity() {
        mDelayHandler = Handler()
        mDelayHandler?.postDelayed(mRunnable, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // Removing the pending runnable keeps it from starting a new screen after this activity is
        // destroyed.
        if (mDelayHandler != null) mDelayHandler!!.removeCallbacks(mRunnable)
        super.onDestroy()
    }

    companion object {
        const val SPLASH_DELAY = 2000L
    }
}
