package com.belvovio.fourgate

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belvovio.fourgate.utilities.PreferenceHelper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreProvider
import stubs.CompanyServer

/**
 * Base of the app's tests: the host's keystore, the company server stand-in, and the steps a
 * person takes on the screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: CompanyServer
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    val prefs by lazy { PreferenceHelper(app) }

    @Before
    fun startHost() {
        AndroidKeyStoreProvider.install()
        server = CompanyServer()
    }

    @After
    fun stopHost() {
        System.clearProperty("camera.scene")
        server.close()
    }

    /** Idles the main looper until the condition holds, while the app's threads work. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Waits for the app to start an activity of that class and opens it. */
    fun <T : Activity> opens(cls: Class<T>): T {
        var intent: Intent? = null
        waitFor("${cls.simpleName} to start") {
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == cls.name
        }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.typePin(pin: String, prefix: String = "pinChar") = pin.forEachIndexed { i, digit ->
        findViewById<EditText>(resources.getIdentifier("$prefix${i + 1}", "id", packageName)).setText("$digit")
    }

    fun Activity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
