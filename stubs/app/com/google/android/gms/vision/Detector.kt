// Stand-in for Play services vision's Detector: the device's on-device detector framework. A
// detector finds items in each camera frame and hands them to the processor that was set.
package com.google.android.gms.vision

import android.util.SparseArray
import java.awt.image.BufferedImage

abstract class Detector<T> {
    @Volatile
    private var processor: Processor<T>? = null

    /** Finds the items in one frame. */
    abstract fun detect(frame: BufferedImage): SparseArray<T>

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    /** Called by CameraSource for each frame it takes. */
    fun receiveFrame(frame: BufferedImage) {
        processor?.receiveDetections(Detections(detect(frame)))
    }

    open fun release() {
        processor?.release()
        processor = null
    }

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    class Detections<T>(val detectedItems: SparseArray<T>)
}
