package com.tortavik.lens.camera.listener

/**
 * Implemented by the activity that hosts a capture flow; the screen that ends the flow calls it to
 * have the session saved or uploaded. Bodies are empty so an activity overrides only what it does.
 */
interface DocumentProcessingListener {
    fun onSaveDocument() {}

    fun onSavePDFDocument() {}

    fun onSaveDictateDocument() {}
}
