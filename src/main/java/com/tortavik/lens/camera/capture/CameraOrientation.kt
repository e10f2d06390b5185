package com.tortavik.lens.camera.capture

/** How the device is held; [value] is what the check detector receives. */
enum class CameraOrientation(val value: Int) {
    PORTRAIT(0),
    LANDSCAPE(1)
}
