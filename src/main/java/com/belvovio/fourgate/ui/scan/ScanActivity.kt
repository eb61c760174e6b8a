/*
 * Scans QR codes with the camera and handles them according to the static scanScope. onResume
 * builds a QR-only detector and a camera source. The surface callbacks start and stop the camera,
 * and the detector's processor takes the first code it sees. For ADD_HOST, the code is parsed into
 * a device model, a label dialog is shown, and the confirmed labels are posted with addHost; the
 * activity then finishes with RESULT_OK. For REQUEST_LOGIN, the code is decrypted into a key and a
 * base URL, the view model is rebuilt, first access is requested, then activation is toggled; an
 * active answer opens the devices list. The barcodeDetected flag blocks further scans while a code
 * is handled, and each failure path clears it after a delay.
 */
package com.belvovio.fourgate.ui.scan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.belvovio.fourgate.BaseActivity
import com.belvovio.fourgate.Constants
import com.belvovio.fourgate.R
import com.belvovio.fourgate.cipher.AESCipher
import com.belvovio.fourgate.data.models.QrCodeAddDeviceModel
import com.belvovio.fourgate.data.network.requests.AddHostBodyRequest
import com.belvovio.fourgate.data.network.requests.FirstAccessBodyRequest
import com.belvovio.fourgate.data.network.requests.ToggleActivationReuBodyRequest
import com.belvovio.fourgate.data.network.responses.FirstAccessResponse
import com.belvovio.fourgate.ui.scan.viewmodel.ScanViewModel
import com.belvovio.fourgate.utilities.CoroutineStatus
import com.belvovio.fourgate.utilities.Logger
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class ScanActivity: BaseActivity() {
    private lateinit var cameraSource: CameraSource
    private lateinit var barcodeDetector: BarcodeDetector
    /**
     * Raw display value of the last barcode taken from a frame; it is written on the detector's
     * callback thread.
     */
    private var intentData = ""
    /**
     * Latch that is set true once a code is accepted, so later frames are ignored;
     * reinitBarcodeDetectionDelayed clears it 1500 ms later on the main thread.
     */
    private var barcodeDetected = false
    /**
     * Assigned only by setupViewModel; any callApi method used before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ScanViewModel
    /**
     * Holds the parsed device model from when the label dialog opens until its confirm callback
     * reads the hostname.
     */
    lateinit var qrCodeAddDeviceModelTemp: QrCodeAddDeviceModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // scanScope is restored from the intent extra; if the extra is absent, the value left in
        // the companion by newIntent stays.
        setContentView(R.layout.activity_scan)
        (intent.getSerializableExtra(EXTRA_SCAN_SCOPE) as ScanScope?)?.let { scanScope = it }

        // The view model can only be built once a base URL is stored; otherwise the REQUEST_LOGIN
        // path builds it after reading the URL from the QR code.
        if(preferenceHelper.baseUrl != null) {
            setupViewModel()
        }

        findViewById<ImageView>(R.id.logoTopbar).visibility = View.GONE
        findViewById<View>(R.id.backBtn).visibility = View.VISIBLE

        // Only the camera label differs between scopes; REQUEST_LOGIN keeps the layout's default
        // text.
        if (scanScope == ScanScope.ADD_HOST) {
            findViewById<TextView>(R.id.labelCamera).text = getString(R.string.camera_label_add_host)
        }
    }

    private fun setupViewModel() {
        viewModel = ScanViewModel(hostnameRepository)
    }

    /**
     * Observes the toggle call, retrying once on an inactive answer. If the response is at most
     * 202 and active is true, qrCodeRead is set and the devices list opens. If active is false on
     * the first try, the same request is sent again with secondTry true; a second false is an
     * error. A null active or a higher code is also an error. A SUCCESS with null data changes
     * nothing. Each error path hides the progress bar, shows the error and re-arms scanning.
     */
    private fun callApiToggleActivationReu(reu: Int, toggleActivationReuBodyRequest: ToggleActivationReuBodyRequest, secondTry: Boolean = false) {
        viewModel.toggleActivationReu(reu, toggleActivationReuBodyRequest).observe(this) {
            if (it != null) {
                when (it.coroutineStatus) {
                    CoroutineStatus.SUCCESS -> {
                        Logger.debug(it.toString())
                        val response = it.data
                        if(response != null) {
                            // Any code up to 202 counts as success, so 200, 201 and 202 pass while
                            // 204 takes the error branch.
                            if(response.code() <= 202) {
                                val current = response.body()
                                //Active true
                                if(current?.active == true) {
                                    hideProgressBar()
                                    preferenceHelper.qrCodeRead = true
                                    goToDevicesList()
                                } else if (current?.active == false) {
                                    if(secondTry) {
                                        hideProgressBar()
                                        handleErrors(this, getString(R.string.title_error))
                                        reinitBarcodeDetectionDelayed()
                                    } else {
                                        // The retry calls toggleActivationReu again, which adds an
                                        // observer on the LiveData returned by that new call.
                                        callApiToggleActivationReu(reu, toggleActivationReuBodyRequest, true)
                                    }
                                } else {
                                    hideProgressBar()
                                    handleErrors(this, getString(R.string.title_error))
                                    reinitBarcodeDetectionDelayed()
                                }
                            } else {
                                hideProgressBar()
                                handleErrors(this, getString(R.string.title_error))
                                reinitBarcodeDetectionDelayed()
                            }
                        }
                    }
                    CoroutineStatus.ERROR -> {
                        hideProgressBar()
                        Logger.debug(it.toString())
                        handleErrors(this, getString(R.string.title_error))
                        reinitBarcodeDetectionDelayed()
                    }
                    CoroutineStatus.LOADING -> {
                        // LOADING only shows the progress dialog; SUCCESS and ERROR are the states
                        // that hide it.
                        showProgressBar(this, getString(R.string.wait), getString(R.string.loading),false, R.color.colorAccent)
                    }
                }
            }
        }
    }

    /**
     * Sends the new host with its labels. A response of 202 or less returns RESULT_OK to the
     * caller and closes the scanner. A higher code or an ERROR shows the error and re-arms
     * detection so another code can be scanned.
     */
    fun callApiAddHost(addHostBodyRequest: AddHostBodyRequest) {
        viewModel.addHost(addHostBodyRequest).observe(this) {
            if (it != null) {
                when (it.coroutineStatus) {
                    CoroutineStatus.SUCCESS -> {
                        hideProgressBar()
                        Logger.debug(it.toString())
                        val response = it.data
                        if(response != null) {
                            if(response.code() <= 202) {
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                handleErrors(this, getString(R.string.title_error))
                                reinitBarcodeDetectionDelayed()
                            }
                        }
                    }
                    CoroutineStatus.ERROR -> {
                        hideProgressBar()
                        Logger.debug(it.toString())
                        handleErrors(this, getString(R.string.title_error))
                        reinitBarcodeDetectionDelayed()
                    }
                    CoroutineStatus.LOADING -> {
                        showProgressBar(this, getString(R.string.wait), getString(R.string.loading),false, R.color.colorAccent)
                    }
                }
            }
        }
    }

    /**
     * Exchanges the scanned key for the user's data. On a response of 202 or less, it stores the
     * id, hostname, username and domain, then chains into callApiToggleActivationReu. The toggle
     * call needs a real user id, a domain and a base URL. Any other outcome hides the progress
     * bar, shows an error and re-arms scanning.
     */
    private fun callApiFirstAccess(key: String, firstAccessBodyRequest: FirstAccessBodyRequest) {
        viewModel.getFirstAccessData(key, firstAccessBodyRequest).observe(this) {
            if (it != null) {
                when (it.coroutineStatus) {
                    CoroutineStatus.SUCCESS -> {
                        Logger.debug(it.toString())
                        val response = it.data
                        if(response != null) {
                            if(response.code() <= 202) {
                                val firstAccessModel = response.body()
                                if(firstAccessModel != null) {
                                    // A missing id is stored as -1, which the check below treats
                                    // as failure.
                                    preferenceHelper.userId = firstAccessModel.id ?: -1
                                    // The hostname is kept from before when the response has none,
                                    // while username and domain are overwritten even with null.
                                    if (firstAccessModel.hostname != null) {
                                        preferenceHelper.hostname = firstAccessModel.hostname
                                    }
                                    preferenceHelper.username = firstAccessModel.username
                                    preferenceHelper.domain = firstAccessModel.domain

                                    if(preferenceHelper.userId != -1 && preferenceHelper.domain != null && preferenceHelper.baseUrl != null) {
                                        // The stored user id doubles as the path argument of the
                                        // toggle call.
                                        callApiToggleActivationReu(preferenceHelper.userId, ToggleActivationReuBodyRequest(Constants.DEVICE_MODEL))
                                    } else {
                                        hideProgressBar()
                                        handleErrors(this, getString(R.string.title_error))
                                        reinitBarcodeDetectionDelayed()
                                    }
                                } else {
                                    hideProgressBar()
                                    handleErrors(this, getString(R.string.title_error))
                                    reinitBarcodeDetectionDelayed()
                                }
                            } else {
                                hideProgressBar()

                                // The generic message stays when the error body is absent, fails
                                // to parse, or carries a code other than x400, x401 or x402.
                                var custom: String = getString(R.string.generic_error)
                                response.errorBody()?.let { body ->
                                    val errorResponse = FirstAccessResponse.createFromString(body.source().readUtf8())
                                    if(errorResponse != null) {
                                        when(errorResponse.errorCode) {
                                            "x400" -> {
                                                custom = getString(R.string.x400_error)
                                            }
                                            "x401" -> {
                                                custom = getString(R.string.x401_error)
                                            }
                                            "x402" -> {
                                                custom = getString(R.string.x402_error)
                                            }
                                        }
                                    }
                                }

                                handleErrors(this, getString(R.string.title_error), custom)
                                reinitBarcodeDetectionDelayed()
                            }
                        }
                    }
                    CoroutineStatus.ERROR -> {
                        hideProgressBar()
                        Logger.debug(it.toString())
                        handleErrors(this, getString(R.string.title_error))
                        reinitBarcodeDetectionDelayed()
                    }
                    CoroutineStatus.LOADING -> {
                        showProgressBar(this, getString(R.string.wait), getString(R.string.loading), false, R.color.colorAccent)
                    }
                }
            }
        }
    }

    /**
     * Wires the camera pipeline. The detector recognises only QR codes and feeds the camera
     * source. The surface holder callback ties the camera's start and stop to the preview
     * surface's lifetime. The processor set at the end receives each frame's detections.
     */
    private fun initDetectorsAndSources() {
        barcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        // The preview size requested is the display size in pixels, for example 1080 by 2340; it
        // is only a request to CameraSource.
        val metrics = DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setRequestedPreviewSize(width, height)
            .setAutoFocusEnabled(true)
            .build()

        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object: SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // If start fails, the preview stays dark and no detections arrive, so the error
                // snackbar says so.
                try {
                    // The camera starts on the current holder of the same SurfaceView that raised
                    // the callback.
                    cameraSource.start(findViewById<SurfaceView>(R.id.surfaceView).holder)
                } catch (ie: IOException) {
                    ie.printStackTrace()
                    handleErrors(this@ScanActivity, getString(R.string.title_error))
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Stopping here pairs with the start in surfaceCreated, so leaving the screen
                // frees the camera while the source itself is kept for the next resume.
                cameraSource.stop()
            }
        })

        barcodeDetector.setProcessor(object: Detector.Processor<Barcode> {
            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems

                // When several codes are in view, only the first detected item is used, and
                // nothing happens while a code is being handled.
                if (barcodes.size() != 0 && !barcodeDetected) {
                    intentData = barcodes.valueAt(0).displayValue

                    when (scanScope) {
                        ScanScope.ADD_HOST -> {
                            val qrCodeAddDeviceModel = QrCodeAddDeviceModel.createFromString(intentData)
                            if(qrCodeAddDeviceModel != null) {
                                // The latch is set before the dialog is posted, so frames arriving
                                // in the meantime are dropped.
                                barcodeDetected = true
                                handleQrCodeResponse(qrCodeAddDeviceModel)
                            } else {
                                // The toast is posted through a view because this callback runs
                                // off the main thread.
                                findViewById<RelativeLayout>(R.id.rootView).post {
                                    Toast.makeText(applicationContext, getString(R.string.invalid_qrcode), Toast.LENGTH_SHORT).show()
                                }
                                reinitBarcodeDetectionDelayed()
                            }
                        }
                        ScanScope.REQUEST_LOGIN -> {
                            // An empty decrypt result is treated as an invalid code.
                            val decryptedData = AESCipher.decrypt(intentData)
                            if (decryptedData.isNotEmpty()) {
                                barcodeDetected = true
                                handleQrCodeResponse(decryptedData)
                            } else {
                                findViewById<RelativeLayout>(R.id.rootView).post {
                                    Toast.makeText(applicationContext, getString(R.string.invalid_qrcode), Toast.LENGTH_SHORT).show()
                                }
                                reinitBarcodeDetectionDelayed()
                            }
                        }
                    }
                }
            }
        })
    }

    // Re-enables barcode detection after a short pause; may be called from the detector thread
    fun reinitBarcodeDetectionDelayed() {
        // The handler targets the main looper, so this can be called from the detector thread; the
        // flag clears 1500 ms later.
        Handler(Looper.getMainLooper()).postDelayed({
            barcodeDetected = false
        }, 1500)
    }

    /**
     * Shows the label dialog on the main thread for a parsed device. Cancelling re-arms scanning.
     * Confirming sends the stored user id, the scanned hostname and the entered label and
     * description to callApiAddHost.
     */
    private fun handleQrCodeResponse(qrCodeAddDeviceModel: QrCodeAddDeviceModel) {
        findViewById<RelativeLayout>(R.id.rootView).post {
            qrCodeAddDeviceModelTemp = qrCodeAddDeviceModel
            showAlertEditDeviceLabels(
                true,
                initialLabel = "",
                initialDescription = "",
                negativeAction = {
                    reinitBarcodeDetectionDelayed()
                },
                {label, description ->
                    //confirmSetLabelsAction
                    this.callApiAddHost(AddHostBodyRequest(preferenceHelper.userId, qrCodeAddDeviceModelTemp.hostname,  label, description))
                }
            )
        }
    }

    /**
     * Expects decrypted text of the form key,url, split on commas; exactly two parts are required,
     * so a URL with a comma is rejected. For "k1,host/api", key is "k1" and baseUrl becomes
     * "host/api/". A missing trailing slash is added, and a URL already ending in one is kept as
     * is. The repository and the view model are rebuilt after the new base URL is stored, and only
     * then is first access requested.
     */
    private fun handleQrCodeResponse(decryptedData: String) {
        findViewById<RelativeLayout>(R.id.rootView).post {
            val tuple = decryptedData.split(",")

            if(tuple.size == 2) {

                val key = tuple[0]
                val url = tuple[1]

                preferenceHelper.baseUrl = if(!url.endsWith("/")) "$url/" else url

                initHostnameRepository()
                setupViewModel()

                // A missing installation id is sent as an empty string.
                callApiFirstAccess(key, FirstAccessBodyRequest(Constants.DEVICE_MODEL, preferenceHelper.installationId ?: ""))
            } else {
                handleErrors(this, getString(R.string.title_error), getString(R.string.invalid_qrcode))
                reinitBarcodeDetectionDelayed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both are released here, after the surface callback has stopped the camera.
        cameraSource.release()
        barcodeDetector.release()
    }

    override fun onResume() {
        super.onResume()
        // Detectors and the camera source are built on the first resume only; later resumes reuse
        // them, the surface callbacks start and stop the camera, and onDestroy releases both.
        if (!::cameraSource.isInitialized) initDetectorsAndSources()
    }


    companion object {
        /**
         * Shared across instances. Set through newIntent, and again in onCreate from the intent,
         * which the system keeps when it ends the process.
         */
        lateinit var scanScope: ScanScope
        /**
         * Intent extra key under which newIntent stores the scope and onCreate reads it back.
         */
        private const val EXTRA_SCAN_SCOPE = "scanScope"

        /**
         * Sets the static scope right away and also puts it in the intent, so onCreate can restore
         * it after the process is recreated.
         */
        fun newIntent(context: Context, scanScope: ScanScope): Intent {
            Companion.scanScope = scanScope
            return Intent(context, ScanActivity::class.java).putExtra(EXTRA_SCAN_SCOPE, scanScope)
        }
    }
}
