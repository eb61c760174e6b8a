/*
 * Post-login success screen: it shows the stored username, sends the home button to the device
 * list, and opens the menu popup anchored on the tapped settings view.
 */
package com.belvovio.fourgate.ui.success

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.belvovio.fourgate.BaseActivity
import com.belvovio.fourgate.R

class SuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success_login)

        // A null or empty username leaves the user row with the visibility set in the layout.
        preferenceHelper.username?.let {
            if (it.isNotEmpty()) {
                findViewById<TextView>(R.id.usernameLabel).text = it
                findViewById<LinearLayout>(R.id.userLayout).visibility = View.VISIBLE
            }
        }

        findViewById<RelativeLayout>(R.id.btnBackHome).setOnClickListener {
            goToDevicesList()
        }

        findViewById<FrameLayout>(R.id.btnSettings).setOnClickListener { view ->
            showMenuPopup(view)
        }
    }
}
