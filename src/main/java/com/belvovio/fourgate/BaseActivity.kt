/*
 * Gives every screen one place for stored preferences, the server repository, navigation and the
 * shared dialogs. onCreate builds the repository only when a base URL is stored, so a screen that
 * stores a URL later must call initHostnameRepository before it reads hostnameRepository; reading
 * it earlier throws, because the property is lateinit. Navigation works in two ways: some targets
 * open on top of the current screen, while the others go through startAsRoot, which clears the
 * whole task and finishes this screen. Back buttons are wired whenever content is set. The
 * settings popup resets the preferences before it restarts at PIN creation.
 */
package com.belvovio.fourgate

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belvovio.fourgate.data.network.NetworkClient
import com.belvovio.fourgate.data.network.api.ApiHelper
import com.belvovio.fourgate.data.network.repositories.HostnamesRepositoryImpl
import com.belvovio.fourgate.data.network.repositories.interfaces.HostnamesRepository
import com.belvovio.fourgate.ui.auth.AuthActivity
import com.belvovio.fourgate.ui.auth.AuthScope
import com.belvovio.fourgate.ui.customviews.CustomProgressDialog
import com.belvovio.fourgate.ui.customviews.ErrorSnackBar
import com.belvovio.fourgate.ui.deviceslist.DevicesListActivity
import com.belvovio.fourgate.ui.login.LoginActivity
import com.belvovio.fourgate.ui.scan.ScanActivity
import com.belvovio.fourgate.ui.scan.ScanScope
import com.belvovio.fourgate.ui.success.SuccessActivity
import com.belvovio.fourgate.utilities.PreferenceHelper

/**
 * Shared base of every screen: stored preferences, the server repository, navigation, the
 * settings menu and the common dialogs.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Lazy, so applicationContext is first read in onCreate or later, once the activity is
     * attached, and never during construction.
     */
    val preferenceHelper by lazy { PreferenceHelper(applicationContext) }

    /**
     * Built from the stored base URL; ready once a login QR code has been read.
     */
    lateinit var hostnameRepository: HostnamesRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NetworkClient reads baseUrl with !!, so building the repository with no stored URL would
        // throw. On a first launch, before any QR code is read, the repository stays unset.
        if (preferenceHelper.baseUrl != null) initHostnameRepository()
    }

    /**
     * Rebuilds the repository on the base URL stored now.
     */
    fun initHostnameRepository() {
        // Each call creates a new NetworkClient, which reads the base URL stored at that moment.
        // The access token is kept in preferences, so it carries over to the new client.
        hostnameRepository = HostnamesRepositoryImpl(ApiHelper(NetworkClient(applicationContext).apiService))
    }

    override fun onContentChanged() {
        // This runs after each setContentView. A layout without one of these ids gets null from
        // findViewById, and that id is skipped.
        super.onContentChanged()
        // The back controls that a screen shows close that screen.
        listOf(R.id.backBtn, R.id.authBackBtn).forEach { id ->
            findViewById<View>(id)?.setOnClickListener { finish() }
        }
    }

    fun goToAuth(authScope: AuthScope) {
        val intent = AuthActivity.newIntent(this, authScope)
        // PIN creation starts the app anew; the other scopes return to this screen.
        if (authScope == AuthScope.INSERT_NEW_PIN) startAsRoot(intent) else startActivity(intent)
    }

    fun goToAuth(authScope: AuthScope, pcName: String?, username: String?, domain: String?, hostname: String?) {
        // Null names become empty strings. The hostname is passed on unchanged, so it can still be
        // null.
        startActivity(AuthActivity.newIntent(this, authScope, pcName.orEmpty(), username.orEmpty(), domain.orEmpty(), hostname))
    }

    fun goToLogin() = startAsRoot(Intent(this, LoginActivity::class.java))

    fun goToScan(scanScope: ScanScope) = startActivity(ScanActivity.newIntent(this, scanScope))

    fun goToDevicesList() = startAsRoot(Intent(this, DevicesListActivity::class.java))

    fun goToSuccess() = startAsRoot(Intent(this, SuccessActivity::class.java))

    private fun startAsRoot(intent: Intent) {
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back cannot
        // return to an earlier screen. An example is the PIN screen after a reset.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * The default message is resolved with getString when the call is made. An explicit null
     * passes through to the snackbar.
     */
    fun handleErrors(activity: Activity, title: String, message: String? = getString(R.string.generic_error)) {
        ErrorSnackBar.showSnackBar(activity, title, message)
    }

    fun showProgressBar(context: Context, title: String, message: String, cancelable: Boolean, @ColorRes color: Int) {
        CustomProgressDialog.show(context, title, message, cancelable, color)
    }

    fun hideProgressBar() = CustomProgressDialog.hide()

    fun isPermissionCameraGranted() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * The answer arrives in onRequestPermissionsResult with request code 1.
     */
    fun askPermissionCamera() = ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)

    /**
     * The settings menu: change the PIN, or reset the app to PIN creation.
     */
    fun showMenuPopup(view: View) {
        val popup = PopupMenu(this, view)
        popup.menuInflater.inflate(R.menu.settings_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menuChangePin -> goToAuth(AuthScope.RESET_PIN)
                R.id.menuResetApp -> {
                    // The preferences are reset before goToAuth runs, because INSERT_NEW_PIN goes
                    // through startAsRoot and finishes this screen.
                    preferenceHelper.resetAllPreferences()
                    goToAuth(AuthScope.INSERT_NEW_PIN)
                }
            }
            // Returning true marks every click as handled. An id not listed in the when does
            // nothing.
            true
        }
        popup.show()
    }

    /**
     * Dialog with a label and a description field for a new or an existing host.
     */
    fun showAlertEditDeviceLabels(
        isNew: Boolean,
        initialLabel: String,
        initialDescription: String,
        negativeAction: () -> Unit,
        confirmSetLabelsAction: (String, String) -> Unit
    ) {
        // Inflated with a null parent; the dialog supplies the container when setView attaches the
        // view.
        val view = layoutInflater.inflate(R.layout.dialog_device_labels, null)
        val labelInput = view.findViewById<EditText>(R.id.labelInput)
        val descriptionInput = view.findViewById<EditText>(R.id.descriptionInput)
        labelInput.setText(initialLabel)
        descriptionInput.setText(initialDescription)
        // Because setCancelable(false) is set, Back and taps outside the dialog do not dismiss it.
        // The two buttons end it, and each one runs its callback. The label texts are read when
        // Proceed is pressed, not when the dialog is built.
        AlertDialog.Builder(this)
            .setTitle(if (isNew) R.string.add_device else R.string.edit_device)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.proceed) { _, _ ->
                confirmSetLabelsAction(labelInput.text.toString(), descriptionInput.text.toString())
            }
            .setNegativeButton(R.string.cancel) { _, _ -> negativeAction() }
            .show()
    }
}
