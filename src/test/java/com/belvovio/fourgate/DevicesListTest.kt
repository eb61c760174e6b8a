/*
 * Tests the host list: loading and refreshing it, adding a host by scanning, editing and deleting.
 * Each test logs in, adds hosts on the test server and opens the list. openList waits until both
 * the adapter titles and the laid-out rows reach the expected count. Dialogs are found with
 * dialogWhere by a view or message that only they contain. Changes are checked both on screen and
 * in the server's host list.
 */
package com.belvovio.fourgate

import android.app.Activity
import android.app.AlertDialog
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import com.belvovio.fourgate.ui.deviceslist.DevicesListActivity
import com.belvovio.fourgate.ui.scan.ScanActivity
import com.belvovio.fourgate.ui.scan.ScanScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DevicesListTest : AppTest() {
    private fun openList(rows: Int): DevicesListActivity {
        val list = launch(DevicesListActivity::class.java)
        // The adapter can hold new data before its rows are laid out, so both counts are awaited.
        waitFor("$rows rows") { list.titles().size == rows && list.rows().size == rows }
        return list
    }

    private fun labelDialog() = dialogWhere("label dialog") { it.findViewById<View>(R.id.labelInput) != null }

    @Test
    fun theListShowsTheUsersHostsAndPullToRefreshAddsNewOnes() {
        val user = loggedIn()
        server.addHost(user, "PC-01", "Office", "Second floor")
        // A null description must hide the description label, which is checked below with
        // View.GONE.
        server.addHost(user, "PC-02", "Lab", null)
        val list = openList(2)

        assertEquals("mrossi", list.text(R.id.usernameLabel))
        val office = list.row("Office")!!
        assertEquals(app.getString(R.string.hostname, "PC-01"), office.text(R.id.deviceHostnameLabel))
        assertEquals("Second floor", office.text(R.id.deviceDescriptionLabel))
        assertEquals(View.GONE, list.row("Lab")!!.findViewById<View>(R.id.deviceDescriptionLabel).visibility)

        // A host added after the first load appears only once a refresh asks the server again.
        server.addHost(user, "PC-03", "Home", null)
        list.pullToRefresh()
        waitFor("the new host") { "Home" in list.titles() }
    }

    @Test
    fun aRefusedListShowsTheErrorSnackbar() {
        loggedIn()
        // No user with id 99 exists on the server, so the list request is refused. The snackbar
        // then shows the title, a newline and the generic message.
        prefs.userId = 99
        val list = launch(DevicesListActivity::class.java)
        waitFor("error snackbar") { list.snackbar() == app.getString(R.string.title_error) + "\n" + app.getString(R.string.generic_error) }
    }

    @Test
    fun aScannedHostIsAddedWithItsLabelsAlsoInARestoredProcess() {
        val user = loggedIn()
        val list = openList(0)
        list.click(R.id.btnAddDevice)
        // The scan screen is started for a result. Its intent is kept so the screen can be built
        // from it and the result delivered back to the list.
        val request = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(ScanScope.ADD_HOST, ScanActivity.scanScope)
        // Clearing the static scope means the scan screen must take ADD_HOST from the request
        // intent.
        newProcess()
        val screen = Robolectric.buildActivity(ScanActivity::class.java, request).setup()
        val scan = screen.get()
        assertEquals(app.getString(R.string.camera_label_add_host), scan.text(R.id.labelCamera))
        screen.pause().resume()
        // After a pause and a resume, exactly one surface callback must be registered, so resuming
        // does not add a duplicate.
        assertEquals(1, shadowOf(scan.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder.callbacks.size)

        pointCamera("not a host code")
        scan.startCamera()
        // An unreadable code only shows a toast. The camera keeps scanning, so the next code
        // pointed at it is read.
        waitFor("invalid-QR toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_qrcode) }
        pointCamera("""{"hostname":"PC-09","domain":"CORP"}""")
        val dialog = labelDialog()
        dialog.findViewById<EditText>(R.id.labelInput).setText("Meeting room")
        dialog.findViewById<EditText>(R.id.descriptionInput).setText("Projector PC")
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("scan screen to close") { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        val host = user.hosts.single()
        assertEquals(listOf("PC-09", "Meeting room", "Projector PC"), listOf(host.hostname, host.title, host.description))
        // Robolectric does not deliver results by itself, so the list is handed RESULT_OK here,
        // which makes it reload.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null)
        waitFor("the added host") { list.titles() == listOf("Meeting room") }
    }

    @Test
    fun aHostIsEditedFromItsRow() {
        val user = loggedIn()
        server.addHost(user, "PC-01", "Office", "Second floor")
        val list = openList(1)
        list.row("Office")!!.findViewById<View>(R.id.btnEditRemoveDevice).performClick()
        dialogWhere("bottom sheet") { it.findViewById<View>(R.id.btnEditDevice) != null }
            .findViewById<View>(R.id.btnEditDevice).performClick()

        val dialog = labelDialog()
        assertEquals("Office", dialog.text(R.id.labelInput))
        assertEquals("Second floor", dialog.text(R.id.descriptionInput))
        dialog.findViewById<EditText>(R.id.labelInput).setText("Reception")
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("the edited row") { list.titles() == listOf("Reception") }
        assertEquals("Reception", user.hosts.single().title)
    }

    @Test
    fun aHostIsDeletedOnlyOnceConfirmed() {
        val user = loggedIn()
        server.addHost(user, "PC-01", "Office", null)
        val list = openList(1)
        fun confirmation(): AlertDialog {
            list.row("Office")!!.findViewById<View>(R.id.btnEditRemoveDevice).performClick()
            dialogWhere("bottom sheet") { it.findViewById<View>(R.id.btnDeleteDevice) != null }
                .findViewById<View>(R.id.btnDeleteDevice).performClick()
            // The confirmation is recognised by its message, because the bottom sheet is also a
            // showing dialog.
            return dialogWhere("confirmation") {
                it.findViewById<android.widget.TextView>(android.R.id.message)?.text == app.getString(R.string.delete_device_descr)
            } as AlertDialog
        }

        confirmation().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling leaves the host on the server.
        assertEquals(1, user.hosts.size)

        confirmation().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("an empty list") { list.titles().isEmpty() }
        assertTrue(user.hosts.isEmpty())
    }
}
