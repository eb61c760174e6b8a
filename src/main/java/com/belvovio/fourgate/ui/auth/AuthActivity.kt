/*
 * Shows a PIN screen with five one-character cells that either checks the stored PIN (or a
 * biometric or device credential) or collects a new PIN and its confirmation. The caller picks the
 * scope through newIntent, which stores it and the session params both in companion fields and in
 * the intent, and onCreate copies the intent values back before anything reads them. onCreate
 * chooses which PIN rows are visible from the scope, wires focus hopping through initPinEditTexts,
 * and sends the proceed button to submitNewPin or checkIfPinIsCorrect. A correct PIN or biometric
 * success in the AUTHENTICATE scope leads to callApiCreateSession, which observes the view model
 * and either moves on or brings the PIN row back with an error.
 */
package com.belvovio.fourgate.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.belvovio.fourgate.BaseActivity
import com.belvovio.fourgate.R
import com.belvovio.fourgate.data.network.requests.CreateSessionBodyRequest
import com.belvovio.fourgate.ui.auth.viewmodel.AuthViewModel
import com.belvovio.fourgate.utilities.CoroutineStatus
import com.belvovio.fourgate.utilities.Logger
import java.util.concurrent.Executor

class AuthActivity : BaseActivity() {

    companion object {
        /**
         * Companion fields are shared by every instance of this screen. Each newIntent overload
         * overwrites all of them, and onCreate overwrites them again from the intent. The PC name
         * labels the screen, and the other three fields are sent in the session request.
         */
        var pcFriendlyName: String? = null
        var username: String? = null
        var domain: String? = null
        var hostname: String? = null
        /**
         * Reading this before newIntent or the intent restore in onCreate has set it throws
         * UninitializedPropertyAccessException. Any value other than AUTHENTICATE or RESET_PIN is
         * handled as new-PIN entry throughout this class.
         */
        lateinit var authScope: AuthScope
        /**
         * Keys shared by both newIntent overloads and the restore in onCreate. A key renamed in
         * only one place makes the restore read null.
         */
        private const val EXTRA_AUTH_SCOPE = "authScope"
        private const val EXTRA_PC_NAME = "pcName"
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_DOMAIN = "domain"
        private const val EXTRA_HOSTNAME = "hostname"

        /**
         * Method that create an intent with the AuthScope specified.
         *
         * @param context Context used to generate Intent
         * @param authScope [AuthScope] Param that specify if next activity is for changing PIN or not.
         */
        fun newIntent(context: Context, authScope: AuthScope): Intent {
            // Clearing the session params keeps values from an earlier launch out of the PC name
            // label and out of the session request. This intent carries no session extras, so the
            // restore in onCreate also sets them to null.
            this.authScope = authScope
            this.pcFriendlyName = null
            this.username = null
            this.domain = null
            this.hostname = null
            return Intent(context, AuthActivity::class.java).putExtra(EXTRA_AUTH_SCOPE, authScope)
        }

        /**
         * Method that create an intent with the session params.
         *
         * @param context Context used to generate Intent.
         * @param authScope [AuthScope] Param that specify if next activity is for changing PIN or not.
         * @param pcName [String] Name of the PC shown to the user.
         */
        fun newIntent(context: Context, authScope: AuthScope, pcName: String, username: String, domain: String, hostname: String?): Intent {
            // The hostname may be null. putExtra stores the null, and getStringExtra reads it back
            // as null.
            this.authScope = authScope
            this.pcFriendlyName = pcName
            this.username = username
            this.domain = domain
            this.hostname = hostname
            // The scope travels as a Serializable extra, which onCreate reads back with
            // getSerializableExtra and casts to AuthScope.
            return Intent(context, AuthActivity::class.java).putExtra(EXTRA_AUTH_SCOPE, authScope)
                .putExtra(EXTRA_PC_NAME, pcName).putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_DOMAIN, domain).putExtra(EXTRA_HOSTNAME, hostname)
        }
    }

    /**
     * Assigned only when a base URL is stored. callApiCreateSession reads it, so the session call
     * needs setupViewModel to have run first.
     */
    private lateinit var viewModel: AuthViewModel
    /**
     * These three are assigned only inside showBiometricAlert, which runs only when the device
     * reports biometric support in an authenticate scope.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        // The companion's fields are gone when the system restores this screen in a new process;
        // the intent, which carries the same scope and session params, is kept.
        (intent.getSerializableExtra(EXTRA_AUTH_SCOPE) as AuthScope?)?.let {
            // If the scope extra is absent, the companion fields keep whatever newIntent last set.
            authScope = it
            pcFriendlyName = intent.getStringExtra(EXTRA_PC_NAME)
            username = intent.getStringExtra(EXTRA_USERNAME)
            domain = intent.getStringExtra(EXTRA_DOMAIN)
            hostname = intent.getStringExtra(EXTRA_HOSTNAME)
        }

        // setup viewModel
        if(preferenceHelper.baseUrl != null) {
            // Without a stored base URL, viewModel stays uninitialized.
            setupViewModel()
        }

        //check if username is present in preference helper.
        if(preferenceHelper.username != null && preferenceHelper.username!!.isNotEmpty() ) {
            findViewById<TextView>(R.id.usernameLabel).text = preferenceHelper.username
            findViewById<LinearLayout>(R.id.userLayout).visibility = View.VISIBLE
        }

        // The button starts disabled. The text watchers enable it once isPinFilled reports every
        // required cell non-empty.
        findViewById<RelativeLayout>(R.id.btnProceed).isEnabled = false

        // This is null after the first newIntent overload, so the label shows no PC name.
        findViewById<TextView>(R.id.pcName).text = pcFriendlyName

        // setup PIN EditTexts focus handling and proceed button state
        initPinEditTexts()

        // This scope test is repeated in the proceed click handler and in isPinFilled. All three
        // must agree, or the button's enabled state and its action would treat the screen
        // differently.
        if (authScope != AuthScope.AUTHENTICATE && authScope != AuthScope.RESET_PIN) {
            // Change PIN scope.
            findViewById<TextView>(R.id.requestLabel).visibility = View.GONE
            findViewById<TextView>(R.id.pcName).visibility = View.GONE
            findViewById<FrameLayout>(R.id.btnSettings).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.containerFirstPin).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.containerConfirmPin).visibility = View.VISIBLE
            findViewById<TextView>(R.id.insertPinLabel).setText(R.string.insert_pin_new)
        } else {
            // Default login else.
            // now we check if device use biometric prompt
            if (BiometricManager.from(applicationContext).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS)  {
                showBiometricAlert()
                findViewById<LinearLayout>(R.id.containerFirstPin).visibility = View.GONE
                findViewById<LinearLayout>(R.id.containerConfirmPin).visibility = View.GONE
            } else {
                // Without biometrics, the user types the PIN straight away, so the back button and
                // the first row are shown and the confirm row stays hidden.
                findViewById<View>(R.id.authBackBtn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.containerFirstPin).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.containerConfirmPin).visibility = View.GONE
            }
            // RESET_PIN keeps the authenticate layout and changes only the request text.
            if (authScope == AuthScope.RESET_PIN) {
                findViewById<TextView>(R.id.requestLabel).text = getString(R.string.auth_for_change_pin)
            }
            findViewById<FrameLayout>(R.id.btnSettings).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.btnSettings).setOnClickListener {
                showMenuPopup(it)
            }

            findViewById<TextView>(R.id.insertPinLabel).setText(R.string.insert_pin)
        }

        // The same scope test as above chooses between saving a new PIN and checking the existing
        // one.
        findViewById<RelativeLayout>(R.id.btnProceed).setOnClickListener {
            if (authScope != AuthScope.AUTHENTICATE && authScope != AuthScope.RESET_PIN) {
                submitNewPin()
            } else {
                checkIfPinIsCorrect()
            }
        }
    }

    private fun setupViewModel() {
        // The view model wraps hostnameRepository, and createSession is called on it later.
        viewModel = AuthViewModel(hostnameRepository)
    }

    /**
     * Cells 1 to 4 of each row move focus to the next cell when they hold exactly one character.
     * Cell 5 only updates the button. Pressing Delete in an empty cell clears the previous cell
     * and focuses it. For example, typing "7" in pinChar1 moves focus to pinChar2, and the button
     * stays disabled until all five cells (or all ten, in the new-PIN scope) hold text.
     */
    private fun initPinEditTexts() {
        findViewById<EditText>(R.id.pinChar1).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A cell that becomes empty, or holds more than one character, keeps focus.
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.pinChar2).requestFocus()
                }
                // The button state is recomputed after every edit, deletions included, so it turns
                // disabled again as soon as any required cell empties.
                enableDisableProceedButton(isPinFilled())
            }
        })

        findViewById<EditText>(R.id.pinChar2).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.pinChar3).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }
        })

        findViewById<EditText>(R.id.pinChar3).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.pinChar4).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }
        })

        findViewById<EditText>(R.id.pinChar4).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.pinChar5).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }
        })

        findViewById<EditText>(R.id.pinChar5).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The last cell has no next cell to focus, so it only updates the button.
                enableDisableProceedButton(isPinFilled())
            }
        })

        // The confirmation row chains the same way. It is only required, and only visible, in the
        // new-PIN scope.
        findViewById<EditText>(R.id.confirmPinChar1).addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.confirmPinChar2).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }

        })

        findViewById<EditText>(R.id.confirmPinChar2).addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.confirmPinChar3).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }

        })

        findViewById<EditText>(R.id.confirmPinChar3).addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.confirmPinChar4).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }

        })

        findViewById<EditText>(R.id.confirmPinChar4).addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(s.toString().length == 1) {
                    findViewById<EditText>(R.id.confirmPinChar5).requestFocus()
                }
                enableDisableProceedButton(isPinFilled())
            }

        })

        findViewById<EditText>(R.id.confirmPinChar5).addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                enableDisableProceedButton(isPinFilled())
            }

        })

        // This acts only when the cell is already empty. Otherwise the normal delete removes the
        // cell's own character. Clearing the previous cell fires that cell's TextWatcher, which
        // disables the button again. For example, with pinChar1 = "3" and pinChar2 empty, Delete
        // in pinChar2 empties pinChar1 and moves focus there.
        findViewById<EditText>(R.id.pinChar2).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.pinChar2).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.pinChar1).setText("")
                    findViewById<EditText>(R.id.pinChar1).requestFocus()
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText still runs its
            // default delete handling.
            false
        }

        findViewById<EditText>(R.id.pinChar3).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.pinChar3).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.pinChar2).setText("")
                    findViewById<EditText>(R.id.pinChar2).requestFocus()
                }
            }
            false
        }

        findViewById<EditText>(R.id.pinChar4).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.pinChar4).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.pinChar3).setText("")
                    findViewById<EditText>(R.id.pinChar3).requestFocus()
                }
            }
            false
        }

        findViewById<EditText>(R.id.pinChar5).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.pinChar5).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.pinChar4).setText("")
                    findViewById<EditText>(R.id.pinChar4).requestFocus()
                }
            }
            false
        }

        // The confirmation row gets the same backward Delete behavior. Its first cell, like
        // pinChar1, has no listener because there is no earlier cell.
        findViewById<EditText>(R.id.confirmPinChar2).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.confirmPinChar2).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.confirmPinChar1).setText("")
                    findViewById<EditText>(R.id.confirmPinChar1).requestFocus()
                }
            }
            false
        }

        findViewById<EditText>(R.id.confirmPinChar3).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.confirmPinChar3).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.confirmPinChar2).setText("")
                    findViewById<EditText>(R.id.confirmPinChar2).requestFocus()
                }
            }
            false
        }

        findViewById<EditText>(R.id.confirmPinChar4).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.confirmPinChar4).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.confirmPinChar3).setText("")
                    findViewById<EditText>(R.id.confirmPinChar3).requestFocus()
                }
            }
            false
        }

        findViewById<EditText>(R.id.confirmPinChar5).setOnKeyListener { view: View, keyCode: Int, event: KeyEvent? ->
            if(event?.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && findViewById<EditText>(R.id.confirmPinChar5).text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.confirmPinChar4).setText("")
                    findViewById<EditText>(R.id.confirmPinChar4).requestFocus()
                }
            }
            false
        }
    }

    /**
     * The cells that must be filled depend on the scope: ten in the new-PIN scope, five in
     * AUTHENTICATE and RESET_PIN. A hidden confirm row is therefore never required.
     */
    private fun isPinFilled(): Boolean {
        val pinsToCheck = if(authScope != AuthScope.AUTHENTICATE && authScope != AuthScope.RESET_PIN) {
            listOf(
                R.id.pinChar1,
                R.id.pinChar2,
                R.id.pinChar3,
                R.id.pinChar4,
                R.id.pinChar5,
                R.id.confirmPinChar1,
                R.id.confirmPinChar2,
                R.id.confirmPinChar3,
                R.id.confirmPinChar4,
                R.id.confirmPinChar5,
            )
        } else {
            listOf(
                R.id.pinChar1,
                R.id.pinChar2,
                R.id.pinChar3,
                R.id.pinChar4,
                R.id.pinChar5
            )
        }
        pinsToCheck.forEach { fieldId ->
            if(findViewById<EditText>(fieldId).text.toString().isEmpty()) {
                // forEach is inline, so this return leaves isPinFilled at the first empty cell,
                // not just the lambda.
                return false
            }
        }
        return true
    }

    private fun enableDisableProceedButton(enable: Boolean) {
        if(enable) {
            // Full opacity together with isEnabled marks the button usable. 0.3 dims it while it
            // ignores clicks.
            findViewById<RelativeLayout>(R.id.btnProceed).alpha = 1.0f
            findViewById<RelativeLayout>(R.id.btnProceed).isEnabled = true
        } else {
            findViewById<RelativeLayout>(R.id.btnProceed).alpha = 0.3f
            findViewById<RelativeLayout>(R.id.btnProceed).isEnabled = false
        }
    }

    /**
     * Method to show biometric prompt if device is compatible.
     */
    private fun showBiometricAlert() {
        // The main executor runs the callbacks on the UI thread, where they change view visibility
        // and start the session call.
        executor = ContextCompat.getMainExecutor(this)

        val callback = object : BiometricPrompt.AuthenticationCallback() {

            // Any error, including the user cancelling the prompt, falls back to typing the PIN by
            // showing the first row and the back button.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                findViewById<View>(R.id.authBackBtn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.containerFirstPin).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.containerConfirmPin).visibility = View.GONE
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // Only the two authenticate scopes are handled here. The prompt is only shown in
                // those scopes, so no other scope reaches this callback.
                if(authScope == AuthScope.AUTHENTICATE) {
                    callApiCreateSession(CreateSessionBodyRequest(
                        username.toString(),
                        domain.toString(),
                        hostname.toString(),
                        preferenceHelper.installationId ?: ""
                    ))
                } else if(authScope == AuthScope.RESET_PIN) {
                    // Success in RESET_PIN skips the PIN check and opens this screen again in the
                    // INSERT_NEW_PIN scope, which this class handles as new-PIN entry.
                    goToAuth(AuthScope.INSERT_NEW_PIN)
                }
            }
        }

        // Creating biometricPrompt passing this context
        biometricPrompt = BiometricPrompt(this, executor, callback)

        // Creating prompt information for show biometric prompt
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.title_biometric))
            .setDeviceCredentialAllowed(true)
            .build()

        // Show biometric prompt
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Method to save the new PIN if it matches its confirmation.
     */
    private fun submitNewPin() {
        // Each value is the cell's Editable. String templates turn them into text.
        val pinChar1 = findViewById<EditText>(R.id.pinChar1).text
        val pinChar2 = findViewById<EditText>(R.id.pinChar2).text
        val pinChar3 = findViewById<EditText>(R.id.pinChar3).text
        val pinChar4 = findViewById<EditText>(R.id.pinChar4).text
        val pinChar5 = findViewById<EditText>(R.id.pinChar5).text
        // Cells holding "1", "2", "3", "4" and "5" give "12345". An empty cell would shorten the
        // string, but the button stays disabled until every cell is filled.
        val pin = "$pinChar1$pinChar2$pinChar3$pinChar4$pinChar5"
        val confirmPinChar1 = findViewById<EditText>(R.id.confirmPinChar1).text
        val confirmPinChar2 = findViewById<EditText>(R.id.confirmPinChar2).text
        val confirmPinChar3 = findViewById<EditText>(R.id.confirmPinChar3).text
        val confirmPinChar4 = findViewById<EditText>(R.id.confirmPinChar4).text
        val confirmPinChar5 = findViewById<EditText>(R.id.confirmPinChar5).text
        val confirmPin = "$confirmPinChar1$confirmPinChar2$confirmPinChar3$confirmPinChar4$confirmPinChar5"

        // On a mismatch, the typed cells are kept and the confirm cells are given the error
        // background. Nothing in this class resets that background or hides the label.
        if(pin != confirmPin) {
            findViewById<TextView>(R.id.differentPinLabel).visibility = View.VISIBLE
            findViewById<EditText>(R.id.confirmPinChar1).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.confirmPinChar2).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.confirmPinChar3).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.confirmPinChar4).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.confirmPinChar5).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
        } else {
            // save pin to preferences
            preferenceHelper.pinApp = pin
            // Whether a QR code has been read decides the next screen after saving.
            if(preferenceHelper.qrCodeRead) {
                goToDevicesList()
            } else {
                goToLogin()
            }
        }
    }

    /**
     * Method to check if PIN insert is correct.
     */
    private fun checkIfPinIsCorrect() {
        val pinChar1 = findViewById<EditText>(R.id.pinChar1).text
        val pinChar2 = findViewById<EditText>(R.id.pinChar2).text
        val pinChar3 = findViewById<EditText>(R.id.pinChar3).text
        val pinChar4 = findViewById<EditText>(R.id.pinChar4).text
        val pinChar5 = findViewById<EditText>(R.id.pinChar5).text
        // Built the same way as in submitNewPin, for example "12345" from five single-character
        // cells.
        val pin = "$pinChar1$pinChar2$pinChar3$pinChar4$pinChar5"
        // With no stored PIN, pinApp is null, and a non-null string never equals it, so the
        // wrong-PIN branch runs.
        if(pin == preferenceHelper.pinApp) {
            // A correct PIN follows the same two paths as biometric success: create a session in
            // AUTHENTICATE, or move to new-PIN entry in RESET_PIN.
            if(authScope == AuthScope.AUTHENTICATE) {
                callApiCreateSession(CreateSessionBodyRequest(
                    username.toString(),
                    domain.toString(),
                    hostname.toString(),
                    preferenceHelper.installationId ?: ""
                ))
            } else if(authScope == AuthScope.RESET_PIN) {
                goToAuth(AuthScope.INSERT_NEW_PIN)
            }
        } else {
            // A wrong PIN shows the label and gives the five cells the error background. The typed
            // characters stay in place.
            findViewById<TextView>(R.id.wrongPinLabel).visibility = View.VISIBLE
            findViewById<EditText>(R.id.pinChar1).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.pinChar2).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.pinChar3).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.pinChar4).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
            findViewById<EditText>(R.id.pinChar5).background = ContextCompat.getDrawable(this, R.drawable.pin_edittext_wrong_bg)
        }
    }

    /**
     *
     * Method for making api call createSession using viewModel
     *
     * @param createSessionBodyRequest [CreateSessionBodyRequest] request containing username, domain, hostname and installation id.
     */

    private fun callApiCreateSession(createSessionBodyRequest: CreateSessionBodyRequest) {

        // observe(this) ties delivery to this activity's lifecycle, and each emitted resource
        // updates the UI. LOADING shows the progress dialog. SUCCESS and ERROR hide it and either
        // move on or restore the PIN row so the user can retry by typing, even after a biometric
        // prompt hid it.
        viewModel.createSession(createSessionBodyRequest).observe(this) {
            it?.let { resource ->
                when (resource.coroutineStatus) {

                    CoroutineStatus.SUCCESS -> {
                        hideProgressBar()
                        Logger.debug(resource.toString())
                        // A SUCCESS with null data only hides the progress dialog and leaves the
                        // screen as it is.
                        val response = it.data
                        if(response != null) {
                            // Codes up to 202 count as success. For example, 200 or 201 opens the
                            // success screen, while 204 or 401 restores the PIN row and shows the
                            // error.
                            if(response.code() <= 202) {
                                goToSuccess()
                            } else {
                                findViewById<View>(R.id.authBackBtn).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.containerFirstPin).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.containerConfirmPin).visibility = View.GONE
                                handleErrors(this, getString(R.string.title_error))
                            }
                        }
                    }
                    // A failed request takes the same recovery path as a rejected code: the PIN
                    // row comes back and an error is shown.
                    CoroutineStatus.ERROR -> {
                        hideProgressBar()
                        findViewById<View>(R.id.authBackBtn).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.containerFirstPin).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.containerConfirmPin).visibility = View.GONE
                        Logger.debug(resource.toString())
                        handleErrors(this, getString(R.string.title_error))
                    }
                    CoroutineStatus.LOADING -> {
                        // The dialog stays until the SUCCESS or ERROR branch calls
                        // hideProgressBar.
                        showProgressBar(this, getString(R.string.wait), getString(R.string.loading), false, R.color.colorAccent)
                    }
                    else -> {}
                }
            }
        }

    }
}
