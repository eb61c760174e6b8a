/*
 * Tests the approval of a PC sign-in and the changing of the PIN. approvalFromTheList adds PC-05
 * as "Office" for the logged-in user, taps that row's authenticate button and opens the
 * AuthActivity the list starts, optionally after clearing the static state. The tests check the
 * server's recorded sessions, which must be exactly the expected Session after an approval and
 * empty after a refusal. PIN tests turn biometrics off first, and the fingerprint tests drive
 * Robolectric's biometric prompt.
 */
package com.belvovio.fourgate

import android.view.View
import androidx.biometric.BiometricPrompt
import com.belvovio.fourgate.ui.auth.AuthActivity
import com.belvovio.fourgate.ui.auth.AuthScope
import com.belvovio.fourgate.ui.deviceslist.DevicesListActivity
import com.belvovio.fourgate.ui.success.SuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.CompanyServer

class AuthTest : AppTest() {
    /**
     * The session an approval must create: the user and domain from loggedIn, host PC-05 and the
     * installation id "install-1".
     */
    private val session = CompanyServer.Session("mrossi", "CORP", "PC-05", "install-1")

    /** A row's btnAuthenticate on the host list opens the approval of that PC's sign-in. */
    private fun approvalFromTheList(processDied: Boolean = false): AuthActivity {
        server.addHost(loggedIn(), "PC-05", "Office", null)
        val list = launch(DevicesListActivity::class.java)
        waitFor("the host") { list.row("Office") != null }
        list.row("Office")!!.findViewById<View>(R.id.btnAuthenticate).performClick()
        // Static fields are cleared between the tap and the screen opening. The scope check that
        // follows then passes only if AuthActivity sets its scope again when it is created.
        if (processDied) newProcess()
        return opens(AuthActivity::class.java)
    }

    private fun AuthActivity.enterPin(pin: String) {
        typePin(pin)
        click(R.id.btnProceed)
    }

    @Test
    fun aPcSignInIsApprovedWithThePinAlsoInARestoredProcess() {
        noBiometrics()
        val auth = approvalFromTheList(processDied = true)
        assertEquals(AuthScope.AUTHENTICATE, AuthActivity.authScope)
        assertEquals("Office", auth.text(R.id.pcName))
        assertTrue(auth.isShown(R.id.containerFirstPin))
        // This scope asks for a single PIN, so the confirmation row stays hidden.
        assertFalse(auth.isShown(R.id.containerConfirmPin))

        // "12345" is the PIN stored by loggedIn.
        auth.enterPin("12345")
        val success = opens(SuccessActivity::class.java)
        assertEquals(listOf(session), server.sessions)
        assertEquals("mrossi", success.text(R.id.usernameLabel))
        success.click(R.id.btnBackHome)
        opens(DevicesListActivity::class.java)
    }

    @Test
    fun aWrongPinOrARefusalCreatesNoSession() {
        noBiometrics()
        val auth = approvalFromTheList()
        auth.enterPin("54321")
        assertTrue(auth.isShown(R.id.wrongPinLabel))

        // Deactivating the registration makes the server refuse the next approval even though the
        // PIN is correct. The screen then shows the error and stays on PIN entry.
        server.user(7, "mrossi", "CORP").registration!!.active = false
        auth.enterPin("12345")
        waitFor("error snackbar") { auth.snackbar()?.startsWith(app.getString(R.string.title_error)) == true }
        assertTrue(auth.isShown(R.id.containerFirstPin))
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun theChangedPinReplacesTheOldOne() {
        noBiometrics()
        loggedIn()
        launch(DevicesListActivity::class.java).menu(R.id.menuChangePin)
        val check = opens(AuthActivity::class.java)
        assertEquals(AuthScope.RESET_PIN, AuthActivity.authScope)
        assertEquals(app.getString(R.string.auth_for_change_pin), check.text(R.id.requestLabel))
        check.enterPin("11111")
        assertTrue(check.isShown(R.id.wrongPinLabel))
        // The correct current PIN leads straight to PIN creation in a new AuthActivity.
        check.enterPin("12345")

        val create = opens(AuthActivity::class.java)
        assertEquals(AuthScope.INSERT_NEW_PIN, AuthActivity.authScope)
        create.typePin("24680")
        create.typePin("24680", "confirmPinChar")
        create.click(R.id.btnProceed)
        opens(DevicesListActivity::class.java)
        assertEquals("24680", prefs.pinApp)

        val again = launch(AuthActivity::class.java, AuthActivity.newIntent(app, AuthScope.RESET_PIN))
        // The old PIN no longer passes after the change.
        again.enterPin("12345")
        assertTrue(again.isShown(R.id.wrongPinLabel))
    }

    private fun promptShown() = waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }

    @Test
    fun aFingerprintApprovesTheSignIn() {
        val auth = approvalFromTheList()
        // With biometrics available, the PIN fields stay hidden and the prompt is shown instead.
        assertFalse(auth.isShown(R.id.containerFirstPin))
        promptShown()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        opens(SuccessActivity::class.java)
        assertEquals(listOf(session), server.sessions)
    }

    @Test
    fun aPromptErrorShowsThePinEntryAndAFingerprintOpensPinChange() {
        val auth = approvalFromTheList()
        promptShown()
        // A cancelled prompt falls back to PIN entry and shows the back button.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        waitFor("PIN entry") { auth.isShown(R.id.containerFirstPin) && auth.isShown(R.id.authBackBtn) }
        auth.click(R.id.authBackBtn)
        assertTrue(auth.isFinishing)

        // In the RESET_PIN scope a fingerprint skips PIN entry and goes straight to PIN creation.
        launch(AuthActivity::class.java, AuthActivity.newIntent(app, AuthScope.RESET_PIN))
        promptShown()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        opens(AuthActivity::class.java)
        assertEquals(AuthScope.INSERT_NEW_PIN, AuthActivity.authScope)
    }
}
