package com.tortavik.lens.helpers

/** Posted on the EventBus to close the capture screen. */
class CloseCaptureActivityEvent
