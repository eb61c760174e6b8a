// Stand-in for Play services vision's BarcodeDetector: the device's on-device barcode reader.
// It reads QR codes in each frame with ZXing.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.awt.image.BufferedImage

class BarcodeDetector private constructor(private val formats: Int) : Detector<Barcode>() {

    override fun detect(frame: BufferedImage): SparseArray<Barcode> {
        val barcodes = SparseArray<Barcode>()
        if (formats and Barcode.QR_CODE == 0) return barcodes
        try {
            val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(frame)))
            barcodes.append(0, Barcode(QRCodeReader().decode(bitmap).text))
        } catch (e: ReaderException) {
            // no code in this frame
        }
        return barcodes
    }

    class Builder(context: Context) {
        private var formats = 0

        fun setBarcodeFormats(formats: Int) = apply { this.formats = formats }

        fun build() = BarcodeDetector(formats)
    }
}
