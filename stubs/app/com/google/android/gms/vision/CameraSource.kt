// Stand-in for Play services vision's CameraSource: the device's camera. The scene in front of
// the camera is a PNG image whose path the system property "camera.scene" names; once started,
// the camera takes a frame of it every FRAME_INTERVAL_MS on its own thread and hands it to the
// detector, until stop() or release(). With no scene, the camera sees nothing.
package com.google.android.gms.vision

import android.content.Context
import android.view.SurfaceHolder
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class CameraSource private constructor(private val detector: Detector<*>) {
    @Volatile
    private var thread: Thread? = null

    @Throws(IOException::class)
    fun start(holder: SurfaceHolder): CameraSource {
        if (thread != null) return this
        val camera = Thread {
            while (thread === Thread.currentThread()) {
                takeFrame()?.let { detector.receiveFrame(it) }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        camera.isDaemon = true
        // Set before the thread runs: the loop goes on only while it is the current camera thread.
        thread = camera
        camera.start()
        return this
    }

    private fun takeFrame() = System.getProperty(SCENE_PROPERTY)?.let { File(it) }
        ?.takeIf { it.isFile }
        ?.let { ImageIO.read(it) }

    fun stop() {
        thread?.interrupt()
        thread = null
    }

    fun release() = stop()

    class Builder(context: Context, private val detector: Detector<*>) {
        fun setRequestedPreviewSize(width: Int, height: Int) = this

        fun setAutoFocusEnabled(enabled: Boolean) = this

        fun build() = CameraSource(detector)
    }

    companion object {
        const val SCENE_PROPERTY = "camera.scene"
        const val FRAME_INTERVAL_MS = 100L
    }
}
