// Stand-in for Play services vision's Barcode: one code that the device's barcode reader found.
package com.google.android.gms.vision.barcode

class Barcode(@JvmField val displayValue: String) {
    companion object {
        const val QR_CODE = 256
    }
}
