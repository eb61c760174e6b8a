/*
 * Shared Robolectric harness for the app's screen tests. startHost gives each test a freshly
 * installed keystore provider and a new CompanyServer. stopHost clears the camera scene, destroys
 * the surfaces the test created and closes the server. The helpers act the way a user would:
 * launch builds and sets up an activity, opens waits for the app to start a given activity and
 * then launches that intent, and waitFor polls the main looper for up to 15 seconds. pointCamera
 * and startCamera work together through the camera.scene system property, which names a PNG file
 * of the QR code.
 */
package com.belvovio.fourgate

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belvovio.fourgate.ui.auth.AuthActivity
import com.belvovio.fourgate.ui.deviceslist.adapter.DeviceListAdapter
import com.belvovio.fourgate.ui.scan.ScanActivity
import com.belvovio.fourgate.utilities.PreferenceHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadow.api.Shadow
import stubs.AndroidKeyStoreProvider
import stubs.CompanyServer
import java.io.File
import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit

/**
 * Base of the app's tests: the host's keystore, the company server stand-in, the camera, and the
 * steps a person takes on the screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Assigned again for each test in startHost; a test may close it and replace it with one built
     * differently.
     */
    lateinit var server: CompanyServer
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so it is created only after Robolectric has set up the application for the current
     * test.
     */
    val prefs by lazy { PreferenceHelper(app) }
    /**
     * The surface views whose surfaces were created, kept so stopHost can destroy them.
     */
    private val cameras = mutableListOf<SurfaceView>()

    @Before
    fun startHost() {
        AndroidKeyStoreProvider.install()
        server = CompanyServer()
    }

    @After
    fun stopHost() {
        System.clearProperty("camera.scene")
        // Each surface created by startCamera gets surfaceDestroyed at teardown, so the camera
        // stops before the next test starts.
        cameras.forEach { view -> shadowOf(view).fakeSurfaceHolder.let { h -> h.callbacks.forEach { it.surfaceDestroyed(h) } } }
        server.close()
    }

    /** The state a QR login leaves: a user on the server whose phone is registered and active. */
    fun loggedIn(): CompanyServer.User {
        // Id 7 and the installation id "install-1" match the preferences set below, so the server
        // recognises the phone as active.
        val user = server.user(7, "mrossi", "CORP")
        user.registration = CompanyServer.Registration(Constants.DEVICE_MODEL, "install-1", active = true)
        prefs.installationId = "install-1"
        prefs.pinApp = "12345"
        prefs.baseUrl = server.url
        prefs.userId = 7
        prefs.username = "mrossi"
        prefs.domain = "CORP"
        prefs.hostname = "PC-01"
        prefs.qrCodeRead = true
        return user
    }

    /** The system ends the app's process while it is in the background: static fields are gone. */
    fun newProcess() = listOf(AuthActivity::class.java, ScanActivity::class.java).forEach { cls ->
        cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }

    /** Idles the main looper, a few milliseconds at a time, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Deadline is 15 seconds of wall-clock time.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // Advancing the looper by 10 ms runs posted and delayed work on the main thread. The
            // sleep that follows lets background threads make progress.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * setup drives the activity through create, start, post-create, resume and visible. A null
     * intent gets the default launch intent.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for the app to start an activity of that class and opens it. */
    fun <T : Activity> opens(cls: Class<T>): T {
        var intent: Intent? = null
        waitFor("${cls.simpleName} to start") {
            // nextStartedActivity removes the intent from the queue. An intent for another class
            // that is seen while waiting is therefore discarded.
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == cls.name
        }
        return launch(cls, intent)
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Fills fields by id name, one digit each. For example, "24680" with the prefix
     * "confirmPinChar" sets confirmPinChar1 through confirmPinChar5.
     */
    fun Activity.typePin(pin: String, prefix: String = "pinChar") = pin.forEachIndexed { i, digit ->
        findViewById<EditText>(resources.getIdentifier("$prefix${i + 1}", "id", packageName)).setText("$digit")
    }

    fun Activity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The error snackbar's text, while one shows. */
    fun Activity.snackbar(): String? = window.decorView.findViewById<TextView>(R.id.errorMessage)?.text?.toString()

    /** Picks an item of the settings menu. */
    fun Activity.menu(itemId: Int) {
        click(R.id.btnSettings)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly with the item, instead of tapping the shown
        // popup.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    /**
     * Makes the system report that biometric authentication is unavailable. Tests that call this
     * expect the PIN entry instead of a prompt.
     */
    fun noBiometrics() = Shadow.extract<ShadowBiometricManager>(
        app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
    ).setCanAuthenticate(false)

    fun dialogWhere(what: String, condition: (Dialog) -> Boolean): Dialog {
        var found: Dialog? = null
        waitFor(what) {
            // Takes the most recently shown dialog that is still showing and matches the
            // condition.
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && condition(it) }
            found != null
        }
        return found!!
    }

    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Puts a QR code of the text in front of the camera. */
    fun pointCamera(text: String) {
        val file = File.createTempFile("scene", ".png").apply { deleteOnExit() }
        // Encodes the text as a 300 by 300 QR image and writes it as a PNG, which the camera.scene
        // property then points to.
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "png", file.toPath())
        System.setProperty("camera.scene", file.path)
    }

    /** The host creates the scan screen's surface, which starts the camera. */
    fun Activity.startCamera() {
        val view = findViewById<SurfaceView>(R.id.surfaceView)
        cameras.add(view)
        // Fires surfaceCreated on every registered callback, as the system would when the surface
        // appears.
        shadowOf(view).fakeSurfaceHolder.let { h -> h.callbacks.forEach { it.surfaceCreated(h) } }
    }

    /**
     * Only the rows currently attached as children, meaning those laid out on screen.
     */
    fun Activity.rows(): List<View> = findViewById<RecyclerView>(R.id.devicesRecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Reads the adapter's data, which can be ahead of the rows that have been laid out.
     */
    fun Activity.titles() = (findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter as DeviceListAdapter).devices.map { it.title }

    fun Activity.row(title: String) = rows().find { it.text(R.id.deviceNameLabel) == title }

    fun Activity.pullToRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer)
        // Reflection reads the private refresh listener so onRefresh can be called without a swipe
        // gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
