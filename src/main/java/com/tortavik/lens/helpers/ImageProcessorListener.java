package com.tortavik.lens.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.List;

import kotlin.Pair;

/**
 * What ImageProcessor reports to its screen. A Java interface: ImageProcessor reads the getters as
 * properties (listener.context, listener.box) while screens override them as methods. Members a
 * screen has no use for have empty defaults. In onImageProcessingFinish, hasGlare: glare was seen on
 * a crop; hasFilter: the page is a detector's crop (a document was found).
 */
public interface ImageProcessorListener {
    Context getContext();

    Activity getActivity();

    BoxCanvasView getBox();

    void onRefreshBoxView();

    void onImageProcessingError();

    void onImageProcessingFinish(String filePath, Pair<Boolean, Float> isBlurred, boolean hasGlare, boolean isRotation, boolean hasFilter);

    void onImageProcessingFinish(List<String> filePaths, Pair<Boolean, Float> isBlurred, boolean hasGlare, boolean isRotation, boolean hasFilter);

    void setImageProcessorBusy(boolean value);

    default long getStartTimeForProcess() {
        return 0L;
    }

    default void setStartTimeForProcess(long value) {
    }

    default void onUpdatePreviewStitching(Bitmap bitmap) {
    }

    default void onPreviewStitching(Bitmap bitmap) {
    }

    default void onAutoCapture() {
    }

    default void onCaptureDone(JSONObject json) {
    }

    default void onAutoCaptureDone(JSONObject json) {
    }

    default void onCaptureProgress(JSONObject json) {
    }

    default void onAutoCaptureProgress(JSONObject json) {
    }

    default void onUpdateAutoCaptureProgress(float progress) {
    }
}
