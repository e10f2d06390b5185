package com.tortavik.lens.camera.capture

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.tortavik.lens.helpers.Frame
import standin.CameraStandIn

/**
 * The capture screen's camera: shows the preview, hands each preview frame (NV21) to the screen,
 * takes pictures (JPEG) and keeps torch, zoom and lens facing. The device itself is
 * [CameraStandIn] on this host.
 */
internal class CaptureCameraManager {
    private val device = CameraStandIn()
    private val handler = Handler(Looper.getMainLooper())
    private var previewView: ImageView? = null
    private var onFrame: ((Frame) -> Unit)? = null

    val isTorchOn: Boolean
        get() = device.isTorchOn

    val isFrontFacing: Boolean
        get() = device.isFrontFacing

    val zoom: Float
        get() = device.zoom

    private val tick = object : Runnable {
        override fun run() {
            val view = previewView ?: return
            device.view(PREVIEW_SIDE)?.let { view.setImageBitmap(it) }
            val size = IntArray(2)
            device.previewFrame(size)?.let { onFrame?.invoke(Frame(it, size[0], size[1], frameRate = FRAME_RATE)) }
            handler.postDelayed(this, (1000 / FRAME_RATE).toLong())
        }
    }

    /** Starts the preview in [view]; every frame goes to [onFrame] on the main thread. */
    fun start(view: ImageView, onFrame: (Frame) -> Unit) {
        stop()
        previewView = view
        this.onFrame = onFrame
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        previewView = null
        onFrame = null
    }

    /** A still picture as an encoded frame, or null when the camera sees nothing. */
    fun takePicture(): Frame? {
        val size = IntArray(2)
        return device.takePicture(size)?.let { Frame(it, size[0], size[1]) }
    }

    fun torchMode(on: Boolean) {
        device.isTorchOn = on
    }

    fun zoomCamera(zoom: Float) {
        device.zoom = zoom
    }

    fun switchCamera() {
        device.isFrontFacing = !device.isFrontFacing
    }

    companion object {
        private const val FRAME_RATE = 10.0
        private const val PREVIEW_SIDE = 720
    }
}
