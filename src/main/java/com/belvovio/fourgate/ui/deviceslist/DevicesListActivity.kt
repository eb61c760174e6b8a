/*
 * Shows the user's hosts in a RecyclerView and lets them add one through the scan screen, edit or
 * delete one, or start authentication against it. The list, edit and delete requests each go
 * through DevicesListViewModel, which returns LiveData observed here. On LOADING a progress dialog
 * appears; on ERROR, or on SUCCESS with an HTTP code above 202, an error dialog appears; a list
 * success fills the adapter. A successful edit or delete triggers a fresh list request. The
 * ViewModel and adapter must be set up before the first list request, since both are lateinit.
 */
package com.belvovio.fourgate.ui.deviceslist

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.belvovio.fourgate.BaseActivity
import com.belvovio.fourgate.R
import com.belvovio.fourgate.data.models.DeviceModel
import com.belvovio.fourgate.data.network.requests.DeleteHostBodyRequest
import com.belvovio.fourgate.data.network.requests.EditHostBodyRequest
import com.belvovio.fourgate.data.network.requests.ListHostnamesBodyRequest
import com.belvovio.fourgate.ui.auth.AuthScope
import com.belvovio.fourgate.ui.deviceslist.adapter.DeviceListAdapter
import com.belvovio.fourgate.ui.deviceslist.viewmodel.DevicesListViewModel
import com.belvovio.fourgate.ui.scan.ScanActivity
import com.belvovio.fourgate.ui.scan.ScanScope
import com.belvovio.fourgate.utilities.CoroutineStatus
import com.belvovio.fourgate.utilities.Logger
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Rows of DeviceListAdapter call back into this activity through OnItemClickListener, for the
 * edit/remove action and the authenticate action.
 */
class DevicesListActivity : BaseActivity(), DeviceListAdapter.OnItemClickListener {

    /**
     * Accessing this before setupViewModel runs throws UninitializedPropertyAccessException, so
     * onCreate sets it up before any request is made.
     */
    private lateinit var viewModel: DevicesListViewModel
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var deviceListAdapter: DeviceListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices_list)

        // setup ViewModel
        setupViewModel()

        // setup RecyclerView Adapter
        setupRecyclerViewAdapter()

        // check if user is logged
        if (preferenceHelper.username.isNullOrEmpty().not()) {
            // The user row stays hidden unless a non-null, non-empty username is stored.
            findViewById<TextView>(R.id.usernameLabel).text = preferenceHelper.username
            findViewById<LinearLayout>(R.id.userLayout).visibility = View.VISIBLE
        }

        findViewById<FrameLayout>(R.id.btnSettings).visibility = View.VISIBLE

        // preferenceHelper, hostnameRepository, showMenuPopup and the progress and error helpers
        // are not declared in this class.
        findViewById<FrameLayout>(R.id.btnSettings).setOnClickListener {
            showMenuPopup(it)
        }

        findViewById<LinearLayout>(R.id.btnAddDevice).setOnClickListener {
            // The scan screen is launched through updateHostListReceiver, so the list reloads when
            // it returns RESULT_OK. That launcher is a property initializer, so it is registered
            // before the activity starts, as the Activity Result API requires.
            val intent = ScanActivity.newIntent(this.applicationContext, ScanScope.ADD_HOST)
            updateHostListReceiver.launch(intent)
        }

        findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer).setOnRefreshListener {
            // The refresh spinner is cleared again in the SUCCESS and ERROR branches of
            // callApiListHostnames.
            this.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer).isRefreshing = true
            callApiListHostnames()
        }

        // This is the initial load. It runs after both setup calls because it uses viewModel and
        // deviceListAdapter.
        callApiListHostnames()
    }

    private fun setupViewModel() {
        // The ViewModel is constructed directly rather than through ViewModelProvider, so every
        // onCreate, including one after a configuration change, gets a new instance.
        viewModel = DevicesListViewModel(hostnameRepository)
    }

    private fun setupRecyclerViewAdapter() {
        linearLayoutManager = LinearLayoutManager(this)

        deviceListAdapter = DeviceListAdapter(this, preferenceHelper)

        findViewById<RecyclerView>(R.id.devicesRecyclerView).apply {
            adapter = deviceListAdapter
            // The number of rows changes with each list response, so the RecyclerView is not told
            // its size is fixed.
            setHasFixedSize(false)
            layoutManager = linearLayoutManager
        }
    }

    override fun onEditRemoveClicked(device: DeviceModel, itemView: View) {
        // Opens a bottom sheet offering edit or delete for this row's device.
        showAlertEditRemoveDevice(device)
    }

    override fun onAuthenticateClicked(device: DeviceModel, itemView: View) {
        // Passes the AUTHENTICATE scope, the device title and hostname, and the stored username
        // and domain.
        goToAuth(
            AuthScope.AUTHENTICATE,
            device.title,
            preferenceHelper.username,
            preferenceHelper.domain,
            device.hostname
        )
    }

    private fun showAlertEditRemoveDevice(device: DeviceModel) {
        val bottomSheetDialog = BottomSheetDialog(this)
        // Inflating with a null root means the layout parameters on the XML root view are not
        // applied. The bottom sheet supplies its own container.
        val bottomSheetView =
            layoutInflater.inflate(
                R.layout.edit_delete_dialog_layout,
                null
            )

        bottomSheetView.findViewById<TextView>(R.id.btnEditDevice).setOnClickListener {
            bottomSheetDialog.dismiss()
            // The sheet is dismissed before the edit dialog opens. The second callback receives
            // the entered title and description and sends them with callApiEditHost.
            showAlertEditDeviceLabels(
                false,
                device.title.toString(),
                device.description.toString(),
                {},
                { title: String, description: String ->
                    callApiEditHost(device, title, description)
                }
            )
        }

        bottomSheetView.findViewById<TextView>(R.id.btnDeleteDevice).setOnClickListener {
            bottomSheetDialog.dismiss()
            showAlertDeleteDevice(device)
        }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    private fun showAlertDeleteDevice(device: DeviceModel) {
        // Because the dialog is not cancelable, only Proceed or Cancel closes it, and the delete
        // request is sent only on Proceed.
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_device)
            .setCancelable(false)
            .setMessage(getString(R.string.delete_device_descr))
            .setPositiveButton(R.string.proceed) { dialog, _ ->
                dialog.dismiss()
                callApiDeleteHost(device)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }.show()
    }

    private fun callApiListHostnames() {
        // The request carries the stored user id and stored hostname, not a hostname from any
        // device row.
        val request = ListHostnamesBodyRequest(preferenceHelper.userId, preferenceHelper.hostname.toString())
        // Each call attaches a new observer, scoped to this activity's lifecycle, to the LiveData
        // returned for this request.
        viewModel.listHostnames(request).observe(this, { response ->
            response?.let {
                when (it.coroutineStatus) {
                    CoroutineStatus.SUCCESS -> {
                        if (this.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer).isRefreshing) {
                            this.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer).isRefreshing = false
                        }

                        hideProgressBar()
                        Logger.debug(it.toString())

                        // Codes up to 202 count as success. For example, 200 or 201 updates the
                        // list, while 204 or 404 shows the error dialog.
                        it.data?.let { responseListHostnames ->
                            if (responseListHostnames.code() > 202) {
                                this.handleErrors(
                                    this,
                                    getString(R.string.title_error)
                                )
                            } else {
                                // A null body leaves the adapter's current devices unchanged.
                                responseListHostnames.body()?.let { list ->
                                    deviceListAdapter.devices = list
                                }
                            }
                        }
                    }
                    CoroutineStatus.ERROR -> {
                        // The pull-to-refresh spinner is cleared on failure as well, so it never
                        // stays spinning after an error.
                        if (this.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer).isRefreshing)
                            this.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshContainer).isRefreshing = false

                        hideProgressBar()
                        Logger.debug(it.toString())
                        this.handleErrors(
                            this,
                            getString(R.string.title_error)
                        )
                    }
                    // The same progress dialog is used for list, edit and delete requests, and
                    // each later SUCCESS or ERROR branch hides it.
                    CoroutineStatus.LOADING ->
                        showProgressBar(
                            this,
                            getString(R.string.wait),
                            getString(R.string.loading),
                            false,
                            R.color.colorAccent
                        )
                    else -> {}
                }
            }
        })
    }

    internal fun callApiEditHost(device: DeviceModel, title: String, description: String) {
        val request = EditHostBodyRequest(preferenceHelper.userId, device.hostname, title, description)
        viewModel.editHost(request).observe(this, { response ->
            response?.let {
                when (it.coroutineStatus) {
                    CoroutineStatus.SUCCESS -> {

                        Logger.debug(it.toString())

                        // Progress is hidden only on the failure path here. On success the list
                        // reload that follows takes over the progress dialog.
                        it.data?.let { responseEditHost ->
                            if (responseEditHost.code() > 202) {
                                hideProgressBar()
                                this.handleErrors(
                                    this,
                                    getString(R.string.title_error)
                                )
                            } else {
                                // After an edit succeeds, the adapter is refreshed by reloading
                                // the whole list from the server rather than by patching the
                                // edited row.
                                callApiListHostnames()
                            }
                        }
                    }
                    CoroutineStatus.ERROR -> {
                        hideProgressBar()
                        Logger.debug(it.toString())
                        this.handleErrors(
                            this,
                            getString(R.string.title_error)
                        )
                    }
                    CoroutineStatus.LOADING ->
                        showProgressBar(
                            this,
                            getString(R.string.wait),
                            getString(R.string.loading),
                            false,
                            R.color.colorAccent
                        )
                    else -> {}
                }
            }
        })
    }

    private fun callApiDeleteHost(device: DeviceModel) {
        val request = DeleteHostBodyRequest(preferenceHelper.userId, device.hostname)
        // Deletion follows the same LiveData status handling as callApiEditHost.
        viewModel.deleteHost(request).observe(this, { response ->
            response?.let {
                when (it.coroutineStatus) {
                    CoroutineStatus.SUCCESS -> {

                        Logger.debug(it.toString())

                        it.data?.let { responseDeleteHost ->
                            if (responseDeleteHost.code() > 202) {
                                hideProgressBar()
                                this.handleErrors(
                                    this,
                                    getString(R.string.title_error)
                                )
                            } else {
                                // After a delete succeeds, the whole list is reloaded so the
                                // removed host disappears from the adapter.
                                callApiListHostnames()
                            }
                        }
                    }
                    CoroutineStatus.ERROR -> {
                        hideProgressBar()
                        Logger.debug(it.toString())
                        this.handleErrors(
                            this,
                            getString(R.string.title_error)
                        )
                    }
                    CoroutineStatus.LOADING ->
                        showProgressBar(
                            this,
                            getString(R.string.wait),
                            getString(R.string.loading),
                            false,
                            R.color.colorAccent
                        )
                    else -> {}
                }
            }
        })
    }

    // Reload the host list when the scan screen returns RESULT_OK
    private val updateHostListReceiver: ActivityResultLauncher<Intent> = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result code, such as cancelling the scan, leaves the list untouched.
        if (it.resultCode == RESULT_OK) {
            callApiListHostnames()
        }
    }
}
