/*
 * Login screen that shows the settings button and starts a login scan from the scan button. When
 * the camera permission is already granted, the scan opens at once. Otherwise the permission is
 * requested, and onRequestPermissionsResult opens the scan if it is granted or shows a warning if
 * it is denied.
 */
package com.belvovio.fourgate.ui.login

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.belvovio.fourgate.BaseActivity
import com.belvovio.fourgate.R
import com.belvovio.fourgate.ui.scan.ScanScope

class LoginActivity : BaseActivity() {
    private var requestScanForLogin:Boolean =true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        //SET UP VIEWS
        findViewById<FrameLayout>(R.id.btnSettings).visibility= View.VISIBLE
        findViewById<FrameLayout>(R.id.btnSettings).setOnClickListener { showMenuPopup(it) }
        findViewById<LinearLayout>(R.id.btnScan).setOnClickListener{
            requestScanForLogin= true
            //CHECK FOR CAMERA PERMISSION
            if(isPermissionCameraGranted()){
                goToScan(ScanScope.REQUEST_LOGIN);
            }else{
                askPermissionCamera()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 1 are handled here; results for any other code go only to
        // the superclass.
        if(requestCode==1){
            // An empty result array, as when the request is interrupted, counts as a denial and
            // shows the warning.
            if(grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                goToScan(ScanScope.REQUEST_LOGIN);
            }else{
                handleErrors(this,getString(R.string.warning),getString(R.string.permission_camera_needed))
            }
        }
    }

}
