/*
 * Tests QR login, the camera permission, and the token handling of NetworkClient's interceptors
 * against the test server. scanLogin stores an installation id and a PIN, grants the camera
 * permission and opens the scan screen from the login screen. The last three tests call the API
 * directly through a new NetworkClient and check the access token that ends up in preferences.
 */
package com.belvovio.fourgate

import android.Manifest
import android.content.pm.PackageManager
import com.belvovio.fourgate.data.network.NetworkClient
import com.belvovio.fourgate.data.network.requests.ListHostnamesBodyRequest
import com.belvovio.fourgate.ui.deviceslist.DevicesListActivity
import com.belvovio.fourgate.ui.login.LoginActivity
import com.belvovio.fourgate.ui.scan.ScanActivity
import com.belvovio.fourgate.ui.scan.ScanScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CompanyServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class LoginTest : AppTest() {
    private fun scanLogin(qrText: String): ScanActivity {
        prefs.installationId = "install-1"
        prefs.pinApp = "12345"
        // With the permission granted, btnScan opens the scan screen instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch(LoginActivity::class.java).click(R.id.btnScan)
        val scan = opens(ScanActivity::class.java)
        assertEquals(ScanScope.REQUEST_LOGIN, ScanActivity.scanScope)
        pointCamera(qrText)
        scan.startCamera()
        return scan
    }

    @Test
    fun aLoginCodeStoresTheUserAndOpensTheHostList() {
        val user = server.user(7, "mrossi", "CORP")
        scanLogin("not a login code")
        waitFor("invalid-QR toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_qrcode) }

        // A valid code stores the server URL, the user and PC-01, then registers the phone under
        // "install-1".
        pointCamera(server.loginQrText(user, "PC-01"))
        opens(DevicesListActivity::class.java)
        assertEquals(server.url, prefs.baseUrl)
        assertEquals(7, prefs.userId)
        assertEquals("mrossi", prefs.username)
        assertEquals("CORP", prefs.domain)
        assertEquals("PC-01", prefs.hostname)
        assertTrue(prefs.qrCodeRead)
        assertTrue(user.registration!!.active)
        assertEquals("install-1", user.registration!!.deviceToken)
    }

    @Test
    fun aLoginCodeUsedTwiceShowsItsMessage() {
        // The code is made without a PC name, and the same text is scanned twice.
        val qrText = server.loginQrText(server.user(7, "mrossi", "CORP"))
        scanLogin(qrText)
        opens(DevicesListActivity::class.java)

        val again = scanLogin(qrText)
        // The second use of the same code is refused, and the snackbar ends with the x401 text.
        waitFor("x401 message") { again.snackbar()?.endsWith(app.getString(R.string.x401_error)) == true }
    }

    @Test
    fun aRefusedCameraPermissionShowsTheWarning() {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.btnScan)
        // Request code 1 is the one askPermissionCamera uses.
        assertEquals(1, shadowOf(login).lastRequestedPermission.requestCode)

        // The denial is delivered by calling the result handler directly with PERMISSION_DENIED.
        login.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("warning") {
            login.snackbar() == app.getString(R.string.warning) + "\n" + app.getString(R.string.permission_camera_needed)
        }
    }

    private fun listHosts() = runBlocking { NetworkClient(app).apiService.listHostnames(ListHostnamesBodyRequest(7, null)) }

    @Test
    fun aCallWithNoTokenSignsInAndIsRetried() {
        server.addHost(server.user(7, "mrossi", "CORP"), "PC-01", "Office", null)
        prefs.baseUrl = server.url

        // No token is stored before this call. A 200 with the host list, followed by a token now
        // held in preferences, shows the call succeeded after signing in.
        val response = listHosts()
        assertEquals(200, response.code())
        assertEquals(listOf("PC-01"), response.body()!!.map { it.hostname })
        assertNotNull(prefs.authorizationToken)
    }

    @Test
    fun anExpiredTokenIsReplaced() {
        server.close()
        // Tokens last 1.5 seconds, and the 1.6-second sleep below makes the first token expire.
        server = CompanyServer(tokenLifetimeMillis = 1_500)
        server.user(7, "mrossi", "CORP")
        prefs.baseUrl = server.url
        assertEquals(200, listHosts().code())
        val firstToken = prefs.authorizationToken

        Thread.sleep(1_600)
        assertEquals(200, listHosts().code())
        assertNotEquals(firstToken, prefs.authorizationToken)
    }

    @Test
    fun aTokenRenewedWhileACallWasRefusedServesItsRetry() {
        server.user(7, "mrossi", "CORP")
        prefs.baseUrl = server.url
        listHosts()
        val renewed = prefs.authorizationToken
        // The call goes out with an older token, or with none; another call renews the token
        // while the server (which answers under its own lock) holds this one.
        for (sent in listOf("older-token", null)) {
            prefs.authorizationToken = sent
            // Holding the server's monitor stops its answer. Once the dispatcher thread is blocked
            // on that lock, the request is already in flight with the old token. The renewed token
            // is stored before the lock is released.
            val call = synchronized(server) {
                CompletableFuture.supplyAsync { listHosts() }.also {
                    waitFor("the call to reach the server") {
                        Thread.getAllStackTraces().keys.any { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED }
                    }
                    prefs.authorizationToken = renewed
                }
            }
            assertEquals(200, call.get(15, TimeUnit.SECONDS).code())
            // The retry must reuse the renewed token instead of signing in again and replacing it.
            assertEquals(renewed, prefs.authorizationToken)
        }
    }
}
