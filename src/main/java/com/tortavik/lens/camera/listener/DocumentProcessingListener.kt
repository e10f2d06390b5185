package com.tortavik.lens.camera.listener

/**
 * Implemented by the activities that host the confirm screen; the screen calls it on its activity when
 * the user submits. Empty defaults: the hosts call super and not every host saves every kind.
 */
interface DocumentProcessingListener {
    fun onSaveDocument() {}
    fun onSavePDFDocument() {}
    fun onSaveDictateDocument() {}
}
