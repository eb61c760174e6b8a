package com.belvovio.fourgate

import com.belvovio.fourgate.ui.auth.AuthActivity
import com.belvovio.fourgate.ui.auth.AuthScope
import com.belvovio.fourgate.ui.splash.SplashActivity
import com.belvovio.fourgate.utilities.generateRandomColor
import org.junit.Assert.assertEquals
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
    fun randomColourIsSixUpperCaseHexDigits() {
        repeat(50) { assertTrue(Regex("#[0-9A-F]{6}").matches(generateRandomColor())) }
    }
}
