/*
 * Tests how the app starts: the splash screen's routing, creating and confirming a PIN, the reset
 * from the settings menu, and the random colour helper. The splash tests advance the main looper
 * by SplashActivity.SPLASH_DELAY and read which activity the app started. The PIN tests type into
 * the numbered fields and check what is stored in preferences.
 */
package com.belvovio.fourgate

import com.belvovio.fourgate.ui.auth.AuthActivity
import com.belvovio.fourgate.ui.auth.AuthScope
import com.belvovio.fourgate.ui.deviceslist.DevicesListActivity
import com.belvovio.fourgate.ui.login.LoginActivity
import com.belvovio.fourgate.ui.splash.SplashActivity
import com.belvovio.fourgate.utilities.generateRandomColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class StartTest : AppTest() {
    @Test
    fun firstLaunchStoresInstallationIdThenOpensPinCreation() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idling without advancing time shows that the installation id is stored at once, while
        // navigation waits for the splash delay.
        ShadowLooper.idleMainLooper()
        assertNotNull(prefs.installationId)
        assertNull(shadowOf(app).nextStartedActivity)

        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY, TimeUnit.MILLISECONDS)
        val auth = opens(AuthActivity::class.java)
        assertEquals(AuthScope.INSERT_NEW_PIN, AuthActivity.authScope)
        assertTrue(auth.isShown(R.id.containerConfirmPin))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aPinTypedTwiceIsStoredAndOpensLogin() {
        val auth = launch(AuthActivity::class.java, AuthActivity.newIntent(app, AuthScope.INSERT_NEW_PIN))
        auth.typePin("13579")
        // Proceed stays disabled until the confirmation fields are filled.
        assertFalse(auth.findViewById<android.view.View>(R.id.btnProceed).isEnabled)
        auth.typePin("13579", "confirmPinChar")
        auth.click(R.id.btnProceed)
        assertEquals("13579", prefs.pinApp)
        opens(LoginActivity::class.java)
    }

    @Test
    fun aDifferingConfirmationStoresNothing() {
        val auth = launch(AuthActivity::class.java, AuthActivity.newIntent(app, AuthScope.INSERT_NEW_PIN))
        auth.typePin("13579")
        // The confirmation differs only in its last digit.
        auth.typePin("13570", "confirmPinChar")
        auth.click(R.id.btnProceed)
        assertTrue(auth.isShown(R.id.differentPinLabel))
        assertNull(prefs.pinApp)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun laterLaunchOpensLoginOrTheHostListOnceAQrCodeWasRead() {
        prefs.installationId = "install-1"
        prefs.pinApp = "12345"
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY, TimeUnit.MILLISECONDS)
        // Without qrCodeRead the splash screen routes to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        prefs.qrCodeRead = true
        prefs.baseUrl = server.url
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY, TimeUnit.MILLISECONDS)
        // With qrCodeRead and a base URL stored, the splash screen routes to the host list.
        assertEquals(DevicesListActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetClearsTheAccountButKeepsTheInstallationId() {
        loggedIn()
        prefs.authorizationToken = "token-1"
        launch(LoginActivity::class.java).menu(R.id.menuResetApp)

        assertNull(prefs.pinApp)
        assertNull(prefs.username)
        assertNull(prefs.domain)
        assertNull(prefs.hostname)
        assertNull(prefs.baseUrl)
        assertNull(prefs.authorizationToken)
        // After the reset the user id reads -1 and the flags read false.
        assertEquals(-1, prefs.userId)
        assertFalse(prefs.qrCodeRead)
        // The installation id survives the reset, so the server can still recognise this phone.
        assertEquals("install-1", prefs.installationId)
        opens(AuthActivity::class.java)
        assertEquals(AuthScope.INSERT_NEW_PIN, AuthActivity.authScope)
    }

    @Test
    fun randomColourIsSixUpperCaseHexDigits() {
        // 50 samples, each required to be "#" followed by six upper-case hex digits.
        repeat(50) { assertTrue(Regex("#[0-9A-F]{6}").matches(generateRandomColor())) }
    }
}
