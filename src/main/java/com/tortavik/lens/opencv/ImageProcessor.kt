/*
 * Runs camera frames, captured pictures and imported bitmaps through native detectors on a
 * looper-backed handler thread, and reports the results to an ImageProcessorListener.
 * handleMessage takes the ImageProcessorParams carried by each Message and routes on its what code
 * to a per-mode method. That method first calls changeMode, so only the detector for the current
 * mode is kept alive; document, W2, W9 and bank-statement modes share one document detector, while
 * card, check, OCR, stitching and barcode modes each have their own. Live frames go to
 * processFrame or processFrameWithAutoCapture, whose listener callbacks draw boxes and report
 * progress, while still pictures are decoded to a Mat, cropped and written to files by
 * saveDocuments or saveDocument. Results and errors are posted to the main thread, most paths
 * clear the listener's busy flag when their work ends, and Preferences holds shared GPU-test
 * state, fraud-detection scores, corners and document metadata.
 */
package com.tortavik.lens.opencv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SparseIntArray
import com.tortavik.lens.camera.capture.CameraOrientation
import com.tortavik.lens.cpp.ExportLogsCpp
import com.tortavik.lens.cpp.GPUHelper
import com.tortavik.lens.cpp.MatCornersHelper
import com.tortavik.lens.cpp.__common.getBoundingBox
import com.tortavik.lens.cpp.detectors.AutoCaptureCreditCardListener
import com.tortavik.lens.cpp.detectors.AutoCaptureListener
import com.tortavik.lens.cpp.detectors.FraudDetectorContract
import com.tortavik.lens.cpp.detectors.Listener
import com.tortavik.lens.cpp.detectors.cards.CardDetector
import com.tortavik.lens.cpp.detectors.checks.CheckDetector
import com.tortavik.lens.cpp.detectors.documents.DocumentDetector
import com.tortavik.lens.cpp.detectors.glare.GlareDetector
import com.tortavik.lens.cpp.detectors.models.CardDetectorSettings
import com.tortavik.lens.cpp.detectors.models.CheckDetectorSettings
import com.tortavik.lens.cpp.detectors.models.DocumentDetectorSettings
import com.tortavik.lens.cpp.detectors.models.OCRDetectorSettings
import com.tortavik.lens.cpp.detectors.models.StitchingDetectorSettings
import com.tortavik.lens.cpp.detectors.ocr.OCRDetector
import com.tortavik.lens.cpp.detectors.stitching.StitchingDetector
import com.tortavik.lens.extrahelpers.BoxDrawHelper
import com.tortavik.lens.extrahelpers.JsonParserHelper
import com.tortavik.lens.extrahelpers.MatHelper
import com.tortavik.lens.extrahelpers.OcrEventsListener
import com.tortavik.lens.extrahelpers.SaveMatTask
import com.tortavik.lens.extrahelpers.VideoWriterHelper
import com.tortavik.lens.extrahelpers.barcode.Barcode
import com.tortavik.lens.extrahelpers.barcode.BarcodeDetector
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.Frame
import com.tortavik.lens.helpers.ImageProcessorListener
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.NotifyServerHelper
import com.tortavik.lens.helpers.SaveLogsHelper
import com.tortavik.lens.helpers.UploadDocumentListener
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.format
import com.tortavik.lens.helpers.round
import com.tortavik.lens.helpers.models.EventDurationTracker
import com.tortavik.lens.helpers.models.TimedEvent
import com.tortavik.lens.helpers.preferences.Preferences
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * As a Handler, it runs handleMessage and everything called from it in order on the thread of the
 * given looper. It also implements OcrEventsListener and UploadDocumentListener: the overrides
 * further down are reached from the detector listeners built in the start methods and from
 * NotifyServerHelper.
 */
class ImageProcessor(looper: Looper,
                     imageProcessorListener: ImageProcessorListener) : Handler(looper),
    OcrEventsListener, UploadDocumentListener {

    private val listener: ImageProcessorListener = imageProcessorListener
    /**
     * Read by checkNotDisabled at the start of the processing paths; when it is true they throw,
     * and their catch blocks report an error instead of processing.
     */
    private var isDisabled = false
    /**
     * Makes logFrameResolution write the camera frame size only once for each processor instance.
     */
    private var frameSizeLogged = false
    /**
     * Mode whose detector is currently alive. changeMode compares against it to avoid rebuilding,
     * and releaseDetectors uses it to pick which detector to close. Null means no detector is
     * tracked, so the next changeMode builds a fresh one.
     */
    private var currentMode: ProcessorMode? = null
    /**
     * Portrait until setOrientation is called.
     */
    private var orientation: CameraOrientation = CameraOrientation.PORTRAIT
    /**
     * Maps the display rotation index 0 to 3 to degrees. It is filled in init, and
     * getCameraRotation looks it up by the default display's rotation.
     */
    private val rotationDegrees = SparseIntArray()
    /**
     * Read once from the settings at construction. After that, every message's isAutoCapture
     * overwrites it in handleMessage. Detector settings copy the value when they are built, so a
     * change needs the restart that handleMessage performs.
     */
    private var autoCaptureOn = TortavikLensHelper.settings.autoCaptureIsOn
    /**
     * Params of the last handled message. saveDocuments and saveDocument read its documentType, so
     * they see whatever handleMessage stored for the current message.
     */
    private var params = ImageProcessorParams()
    /**
     * Shared by the document, bank-statement, W2 and W9 modes. It is also the only source of
     * isBlurred in saveDocuments and the imported-bitmap paths; while it is null, those fall back
     * to (false, 0.0).
     */
    private var documentDetector: DocumentDetector? = null
    private var cardDetector: CardDetector? = null
    private var stitchingDetector: StitchingDetector? = null
    private var checkDetector: CheckDetector? = null
    private var ocrDetector: OCRDetector? = null
    /**
     * Unlike the other detectors, it is built without frameCallback and resultCallback and has its
     * own pair of listeners.
     */
    private var barcodeDetector: BarcodeDetector? = null

    init {
        // Loads OpenCV's native code so that the Mat, Core and Imgproc calls in this class can
        // run.
        OpenCVLoader.initDebug()
        // Keys are the display rotation constants 0 to 3; values are the matching quarter turns in
        // degrees.
        rotationDegrees.append(0, 0)
        rotationDegrees.append(1, 90)
        rotationDegrees.append(2, 180)
        rotationDegrees.append(3, 270)
    }

    /**
     * Given to every detector built in the start methods except the barcode detector;
     * finishStitching also logs through it.
     */
    private val frameCallback: FrameCallback = FrameCallback()
    private val resultCallback: ResultCallback = ResultCallback()

    fun setOrientation(type: CameraOrientation) {
        // An existing check detector receives the value now, a new one when it is created.
        checkDetector?.setOrientation(type.value)
        orientation = type
    }

    // Rotation of the back camera sensor relative to the current display rotation
    private fun getCameraRotation(): Int {
        // Example: display rotation 1 maps to 90 here. With a back sensor orientation of 90, the
        // result is (90 - 90 + 360) % 360 = 0, and at display rotation 0 it is 90.
        val displayRotationDegrees = rotationDegrees[listener.activity.windowManager.defaultDisplay.rotation]
        val manager = listener.activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Takes the first camera whose LENS_FACING is back. With none, the method returns 0, so
        // barcode crops are not rotated and detection gets rotation 0.
        val cameraID = manager.cameraIdList.firstOrNull {
            val characteristics = manager.getCameraCharacteristics(it)
            val cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING)
            cOrientation == CameraMetadata.LENS_FACING_BACK
        } ?: return 0
        val sensorOrientation = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.SENSOR_ORIENTATION)
        // Adding 360 keeps the difference non-negative before the modulo: sensor 0 at display 270
        // gives (0 - 270 + 360) % 360 = 90, not -270.
        return if (sensorOrientation != null) {
            (sensorOrientation - displayRotationDegrees + 360) % 360
        } else {
            // Without a reported sensor orientation, only the display rotation is used.
            displayRotationDegrees
        }
    }

    /**
     * Reached through the stitching detector's onUpdatePreview. The colour conversion is done in
     * place, so the caller's Mat is left in RGB order; the bitmap made from it is what is posted
     * to the main thread.
     */
    override fun updatePreviewStitching(stitchedPreviewMat: Mat) {
        Imgproc.cvtColor(stitchedPreviewMat, stitchedPreviewMat, Imgproc.COLOR_BGR2RGB)
        val bm = Bitmap.createBitmap(
            stitchedPreviewMat.cols(),
            stitchedPreviewMat.rows(),
            Bitmap.Config.ARGB_8888
        )
        Utils.matToBitmap(stitchedPreviewMat, bm)
        ExportLogsHelper.appendLog(
            "Merged frame preview resolution height: ${stitchedPreviewMat.height()} " +
                    "width: ${stitchedPreviewMat.width()}",
            listener.context
        )
        postToMainThread { listener.onUpdatePreviewStitching(bm) }
        // Cleared directly on this thread rather than posted, unlike the finally blocks of the
        // picture paths.
        listener.setImageProcessorBusy(false)
    }

    /**
     * Card path for message 4. With auto-capture on, it uses the card detector's
     * processFrameWithAutoCapture; processCardFrame, for message 19, differs only by using the
     * business-card auto-capture call.
     */
    private fun processCardCaptureFrame(frame: Frame) {
        changeMode(ProcessorMode.CardDetectorMode)
        if (autoCaptureOn) {
            processCardAutoCaptureFrame(frame)
        } else {
            processCardPicture(frame)
        }
    }

    private fun processCardFrame(frame: Frame) {
        changeMode(ProcessorMode.CardDetectorMode)
        if (autoCaptureOn) {
            processBusinessCardAutoCaptureFrame(frame)
        } else {
            processCardPicture(frame)
        }
    }

    /**
     * Frame bytes and size go to the detector unchanged. Detections come back through the card
     * listeners set in startCardDetector, so this method only handles the busy flag and errors.
     */
    private fun processBusinessCardAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            cardDetector?.processFrameWithBusinessAutoCapture(
                frame.data,
                frame.width,
                frame.height
            )
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCaptureBusinessCard: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processCardAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            cardDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCaptureCard: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Still picture for W2: the whole picture goes through cropDocumentsFrame with cropping forced
     * on, using the shared document detector.
     */
    private fun processW2Picture(frame: Frame) {
        changeMode(ProcessorMode.W2DetectorMode)
        cropDocumentsFrame(frame, true)
    }

    private fun processW2Frame(frame: Frame) {
        // The frame is handed on so startDetector receives it, though only OCR mode reads it.
        changeMode(ProcessorMode.W2DetectorMode, frame)
        if (autoCaptureOn) {
            processW2AutoCaptureFrame(frame)
        } else {
            processW2DetectorFrame(frame)
        }
    }

    /**
     * The auto-capture variants for W2, W9, bank statements and generic documents make the same
     * detector call. Only the mode, and so the settings the detector was built with, differs.
     */
    private fun processW2AutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCapture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Without auto-capture, each frame is only detected. Corners reach drawGreenBox through
     * testGpuSupport once the GPU test has run.
     */
    private fun processW2DetectorFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e(
                "ImageProcessor",
                "Error during processFrameDocumentDetector: ${e.message}"
            )
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processW9Picture(frame: Frame) {
        changeMode(ProcessorMode.W9DetectorMode)
        cropDocumentsFrame(frame, true)
    }

    /**
     * Same flow as processW2Frame, with the detector built for W9 mode.
     */
    private fun processW9Frame(frame: Frame) {
        changeMode(ProcessorMode.W9DetectorMode, frame)
        if (autoCaptureOn) {
            processW9AutoCaptureFrame(frame)
        } else {
            processW9DetectorFrame(frame)
        }
    }

    private fun processW9AutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCapture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processW9DetectorFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e(
                "ImageProcessor",
                "Error during processFrameDocumentDetector: ${e.message}"
            )
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Check path for message 11: auto-capture frames use the check detector's auto-capture call;
     * otherwise every frame goes through processCheckPicture.
     */
    private fun processCheckFrame(frame: Frame) {
        changeMode(ProcessorMode.CheckDetectorMode)
        if (autoCaptureOn) {
            processCheckAutoCaptureFrame(frame)
        } else {
            processCheckPicture(frame)
        }
    }

    private fun processCheckAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            // The outcome arrives through the listeners built in startCheckDetector. Corners are
            // drawn, progress is forwarded, and the final image is passed to
            // onAutoCaptureCreditCardDone.
            checkDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCaptureCheck: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processCheckPicture(frame: Frame) {
        try {
            checkNotDisabled()
            checkDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameCheckDetector: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * The frame is passed to changeMode so that, on first use, the OCR bounding box is sized from
     * this frame.
     */
    private fun processOcrFrame(frame: Frame) {
        changeMode(ProcessorMode.OCRDetectorMode, frame)
        if (autoCaptureOn) {
            processOcrAutoCaptureFrame(frame)
        } else {
            processOcrPicture(frame)
        }
    }

    /**
     * Check still picture for message 12; whether it is cropped depends on the message's
     * isAutoCropped flag.
     */
    private fun processCheckFrameCrop(frame: Frame, isCrop: Boolean) {
        changeMode(ProcessorMode.CheckDetectorMode)
        processCheckFrameBitmap(frame, isCrop)
    }

    /**
     * Bank statements use the shared document detector, built with fraud detection off.
     */
    private fun processBankStatementsFrame(frame: Frame) {
        changeMode(ProcessorMode.BankStatementsMode, frame)
        if (autoCaptureOn) {
            processBankStatementsAutoCaptureFrame(frame)
        } else {
            processBankStatementsDetectorFrame(frame)
        }
    }

    /**
     * Bank-statement still picture, always cropped, through the shared document path.
     */
    private fun processBankStatementsFrameCrop(frame: Frame) {
        changeMode(ProcessorMode.BankStatementsMode)
        cropDocumentsFrame(frame, true)
    }

    /**
     * Card still picture for message 5: decoded and cropped by processCardBitmap.
     */
    private fun processCardFrameCrop(frame: Frame) {
        changeMode(ProcessorMode.CardDetectorMode)
        processCardBitmap(frame)
    }

    /**
     * Barcode detection also needs the camera-to-display rotation, which getCameraRotation queries
     * from CameraManager on every frame.
     */
    private fun processBarcodesPicture(frame: Frame) {
        try {
            checkNotDisabled()
            barcodeDetector?.processFrame(frame.data, frame.width, frame.height, getCameraRotation())

            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e(
                "ImageProcessor",
                "Error during processFrameDocumentDetector: ${e.message}"
            )
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Barcode path for message 20; with auto-capture on, the frame goes to
     * processBarcodesAutoCaptureFrame, otherwise to processBarcodesPicture.
     */
    private fun processBarcodesFrame(frame: Frame) {
        changeMode(ProcessorMode.BarcodesDetectorMode, frame)
        if (autoCaptureOn) {
            processBarcodesAutoCaptureFrame(frame)
        } else {
            processBarcodesPicture(frame)
        }
    }

    private fun processBarcodesAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            barcodeDetector?.processFrameWithAutoCapture(
                frame.data, frame.width,
                frame.height, getCameraRotation()
            )

            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCapture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * OCR still picture: goes through processPicture, which turns the image portrait rather than
     * landscape.
     */
    private fun processOcrFrameCrop(frame: Frame) {
        changeMode(ProcessorMode.OCRDetectorMode, frame)
        processPicture(frame)
    }

    private fun processOcrAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            ocrDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCaptureOCR: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processOcrPicture(frame: Frame) {
        try {
            checkNotDisabled()
            ocrDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameOCRDetector: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processBankStatementsAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCapture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Generic document mode is the only document-detector mode whose detector is built with fraud
     * detection when isFraudDetectionOn is true; the other modes pass false.
     */
    private fun processDocumentFrame(frame: Frame) {
        changeMode(ProcessorMode.DocumentDetectorMode)
        if (autoCaptureOn) {
            processDocumentAutoCaptureFrame(frame)
        } else {
            processDocumentPicture(frame)
        }
    }

    private fun processDocumentAutoCaptureFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameAutoCapture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processDocumentPicture(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e(
                "ImageProcessor",
                "Error during processFrameDocumentDetector: ${e.message}"
            )
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    private fun processBankStatementsDetectorFrame(frame: Frame) {
        try {
            checkNotDisabled()
            documentDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e(
                "ImageProcessor",
                "Error during processFrameDocumentDetector: ${e.message}"
            )
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Non-auto-capture card frames, used by both card paths.
     */
    private fun processCardPicture(frame: Frame) {
        try {
            checkNotDisabled()
            cardDetector?.processFrame(frame.data, frame.width, frame.height)
            listener.setImageProcessorBusy(false)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processFrameCardDetector: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        }
    }

    /**
     * Decodes the compressed picture bytes to a Bitmap, converts it to a Mat, turns portrait to
     * landscape and crops. Example: a photo 3000 wide and 4000 tall has rows > cols and becomes
     * 4000 wide and 3000 tall.
     */
    private fun processCardBitmap(frame: Frame) {
        try {
            checkNotDisabled()
            val context = listener.context

            val bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size, BitmapFactory.Options())
            val mat = Mat()
            Utils.bitmapToMat(bitmap, mat)

            if (mat.rows() > mat.cols()) {
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
            }

            ExportLogsHelper.appendLog(
                "Image resolution height: ${mat.rows()}  width:  ${mat.cols()}",
                context
            )

            cropCard(mat)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processPicture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    /**
     * Same decode-and-rotate steps as processCardBitmap, ending in cropCheck with the caller's
     * isCrop.
     */
    private fun processCheckFrameBitmap(frame: Frame, isCrop: Boolean) {
        try {
            checkNotDisabled()
            val context = listener.context
            val bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size, BitmapFactory.Options())
            val mat = Mat()
            Utils.bitmapToMat(bitmap, mat)

            if (mat.rows() > mat.cols()) {
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
            }

            ExportLogsHelper.appendLog(
                "Image resolution height: ${mat.rows()}  width:  ${mat.cols()}",
                context
            )

            cropCheck(mat, isCrop)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processPicture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    /**
     * OCR still picture: turned clockwise to portrait when wider than tall, then read by the OCR
     * detector using the configured OCR view size. Results return through the OCR listeners set in
     * startOcrDetector.
     */
    private fun processPicture(frame: Frame) {
        try {
            checkNotDisabled()
            val context = listener.context
            val bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size, BitmapFactory.Options())
            val mat = Mat()
            Utils.bitmapToMat(bitmap, mat)

            if (mat.cols() > mat.rows()) {
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
            }

            ExportLogsHelper.appendLog(
                "Image resolution height: ${mat.rows()}  width:  ${mat.cols()}",
                context
            )

            // 80 and 10 are used when the settings leave the view size unset; startOcrDetector and
            // both imported-bitmap paths use the same fallbacks.
            val ocrWidth = TortavikLensHelper.settings.ocrViewWidth ?: 80
            val ocrHeight = TortavikLensHelper.settings.ocrViewHeight ?: 10
            ocrDetector?.processImage(mat, ocrWidth, ocrHeight)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processPicture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    private fun logStitchStart() {
        ExportLogsHelper.appendLog("stitchStart", listener.context)
    }

    /**
     * Ends a stitching session for message 10. If the stitcher holds a non-empty image, it saves
     * that image, reports its path and discards the stitcher; otherwise it reports an error. Both
     * branches close the video writer.
     */
    private fun finishStitching() {
        val context = listener.context
        // A null or empty stitched image takes the error branch.
        if (stitchingDetector != null && stitchingDetector?.stitchedImage()?.empty() == false) {
            // The merged-frame count is stored in Preferences and logged before the image is
            // saved.
            val stitchedFramesCount = stitchingDetector?.stitchedFramesCount ?: 0
            Preferences(context).stitchedFramesCount = stitchedFramesCount
            frameCallback.appendLog(
                "Number stitched frames: $stitchedFramesCount")
            val stitchedImage = stitchingDetector?.stitchedImage()
            if (stitchedImage != null) {

                // Saving runs synchronously on this thread through a direct doInBackground call;
                // the returned path is what the listener receives.
                val stitchedPath = SaveMatTask(context, stitchedImage).doInBackground()
                // The copy into the log store runs on a one-shot executor. shutdown lets the
                // queued copy finish and then ends that thread, so this thread does not wait for
                // it.
                val threadPool = Executors.newSingleThreadExecutor()
                threadPool.execute{
                    SaveLogsHelper.saveStitchedImage(context, stitchedPath)
                }
                threadPool.shutdown()
                ExportLogsHelper.appendLog("stitchedImage width: ${stitchedImage.width()} height: ${stitchedImage.height()}", context)
                // Pair(false, 0.0f) is the blur result used when no blur check ran.
                postToMainThread { listener.onImageProcessingFinish(stitchedPath, Pair(false, 0.0f), false, true, true) }
                listener.setImageProcessorBusy(false)
            }
            // Closing the stitcher and clearing currentMode make the next stitching message build
            // a new detector through changeMode.
            stitchingDetector?.close()
            stitchingDetector = null
            currentMode = null
        } else {
            ExportLogsHelper.appendLog("stitchedImage is empty", context)
            postToMainThread { listener.onImageProcessingError() }
            listener.setImageProcessorBusy(false)
        }
        // Runs on both branches and ends the recording that stitchFrame feeds.
        VideoWriterHelper.closeVideWriter()
        ExportLogsHelper.appendLog("stitchStop", listener.context)
    }

    /**
     * Message 7 creates the stitcher if needed, then treats the frame as a preview.
     */
    private fun processStitchingFrame(frame: Frame) {
        changeMode(ProcessorMode.StitchingMode)
        stitchPreviewFrame(frame)
    }

    /**
     * Preview frame during stitching: a bitmap scaled to frame.stitchPreviewWidth is posted for
     * display, the video writer is set up from the frame's size and rate, and the stitcher only
     * looks for corners. Frames are merged in stitchFrame.
     */
    private fun stitchPreviewFrame(frame: Frame) {
        try {
            val context = listener.context
            val mat = MatHelper.getMatFromFrame(frame)
            val previewBitmap = MatHelper.geScaledBitmapFromMat(mat, frame.stitchPreviewWidth)
            postToMainThread{ listener.onPreviewStitching(previewBitmap) }
            VideoWriterHelper.initVideoWriter(frame.width, frame.height, frame.frameRate, context)

            stitchingDetector?.getCorners(mat)
            // Frees the Mat's native memory now rather than leaving it to garbage collection.
            mat.release()
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during stitchPreviewFrame: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    /**
     * Message 8 makes no changeMode call, so it only reaches a stitcher created earlier by message
     * 7. With none, the frame is still written to the video but not stitched.
     */
    private fun stitchFrame(frame: Frame) {
        try {
            val resultMat = MatHelper.getMatFromFrame(frame)
            VideoWriterHelper.saveVideoWriter(resultMat)
            stitchingDetector?.processMat(resultMat)
            resultMat.release()
        } catch (e: Exception) {
            val error = "Error during stitchFrame: ${e.message}"
            LogHelper.e("ImageProcessor", error)
            // Stitching errors also go to the export log, unlike most other paths.
            ExportLogsHelper.appendLog(error, listener.context)
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    private fun logFrameResolution(frame: Frame) {
        if (frameSizeLogged) return
        val context = listener.context
        val message = "Camera frame resolution ${frame.width}x${frame.height}"

        LogHelper.d("ImageProcessor", message)
        ExportLogsHelper.appendLog(message, context)
        frameSizeLogged = true
    }

    /**
     * With the same mode, nothing happens, so one detector serves frame after frame. With a
     * different mode, the detector of currentMode is closed first and then the new one is built.
     */
    private fun changeMode(value: ProcessorMode, frame: Frame? = null) {
        if (value == currentMode) return
        releaseDetectors()
        startDetector(value, frame)
    }

    private fun startDetector(value: ProcessorMode, frame: Frame?) {
        val context = listener.context
        // Without a crop model key, no detector is built and currentMode keeps its old value, so
        // every later call tries again. Until then, the per-mode methods find a null detector and
        // their safe calls skip the work.
        if (Preferences(context).cropModelKey == null) return
        when (value) {
            ProcessorMode.DocumentDetectorMode -> {
                startDocumentDetector(context, isFraudDetectionOn(context))
            }
            ProcessorMode.BankStatementsMode -> {
                startDocumentDetector(context,false)
            }
            ProcessorMode.CardDetectorMode -> {
                startCardDetector(context)
            }
            ProcessorMode.StitchingMode -> {
                startStitchingDetector(context)
            }
            ProcessorMode.CheckDetectorMode -> {
                startCheckDetector(context, isFraudDetectionOn(context))
            }
            ProcessorMode.W2DetectorMode -> {
                startDocumentDetector(context,false)
            }
            ProcessorMode.W9DetectorMode -> {
                startDocumentDetector(context, false)
            }
            ProcessorMode.OCRDetectorMode -> {
                startOcrDetector(context, frame)
            }
            ProcessorMode.BarcodesDetectorMode -> {
                initBarcodeDetector()
            }
            else -> {}
        }
        // Set only after the detector is built, so a mode is recorded only once the key check has
        // passed.
        currentMode = value
    }

    /**
     * Clears the listener's box list on this thread and asks the main thread to redraw. The draw
     * methods call it first, so boxes from the previous frame disappear.
     */
    private fun resetDrawBox() {
        listener.box.clear()
        postToMainThread { listener.onRefreshBoxView() }
    }

    /**
     * Both listeners draw boxes on detection and send errors to onDocumentDetectorError, which
     * clears the boxes and the busy flag. Only the auto-capture listener reports completion,
     * through onAutoCaptureDone.
     */
    private fun initBarcodeDetector() {
        barcodeDetector = BarcodeDetector(object : BarcodeDetector.Listener {
            override fun onBarcodesDetected(barcodes: List<Barcode>, width: Int, height: Int) {
                drawBarcodeBoxes(barcodes, width, height)
            }

            override fun onError(message: String) {
                onDocumentDetectorError(message)
            }
        }, object : BarcodeDetector.AutoCaptureListener {
            override fun onBarcodesDetected(barcodes: List<Barcode>, width: Int, height: Int) {
                drawBarcodeBoxes(barcodes, width, height)
            }

            override fun onDone() {
                onAutoCaptureDone()
            }

            override fun onError(message: String) {
                onDocumentDetectorError(message)
            }
        })
    }

    /**
     * GPU use here depends only on device support, without the stored GPU test result that
     * startDocumentDetector also checks.
     */
    private fun startCheckDetector (context: Context, isFraudDetectionOn: Boolean) {
        val cropModelKey = Preferences(context).cropModelKey
        val settings = CheckDetectorSettings(
            cropModelKey,
            TortavikLensHelper.deviceSupportGPU(),
            autoCaptureOn,
            TortavikLensHelper.settings.autoCaptureFrameConfidence,
            TortavikLensHelper.settings.autoCaptureMarginRatio,
            isFraudDetectionOn
        )
        checkDetector = CheckDetector(settings,
            context,
            frameCallback,
            resultCallback,
            object :
                Listener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    drawGreenBox(corners, sourceWidth, sourceHeight)
                }

                override fun onError(message: String) {
                    onDocumentDetectorError(message)
                }
            },
            object : AutoCaptureCreditCardListener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    drawGreenBox(corners, sourceWidth, sourceHeight)
                }

                override fun onDone() {
                    onAutoCaptureDone()
                }

                override fun onWaiting() {
                    onAutoCaptureWaiting()
                }

                override fun onProgress(progress: Float) {
                    onAutoCaptureProgress(progress)
                }

                override fun onError(message: String) {
                    onDocumentDetectorError(message)
                }

                override fun onCreditCardDone(out: Mat) {
                    onAutoCaptureCreditCardDone(out)
                }
            })
        checkDetector?.setOrientation(orientation.value)
    }

    /**
     * Uses its own stitch model key, but startDetector still requires the crop model key before
     * this is reached.
     */
    private fun startStitchingDetector(context: Context) {
        val stitchModelKey = Preferences(context).stitchModelKey
        val settings = StitchingDetectorSettings(
            stitchModelKey,
            TortavikLensHelper.deviceSupportGPU()
        )

        // Errors from this detector go to onStitchingError, which logs and clears the busy flag
        // without clearing boxes.
        stitchingDetector = StitchingDetector(settings,
            context,
            frameCallback,
            resultCallback,
            object :
                StitchingDetector.Listener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    drawGreenBox(corners, sourceWidth, sourceHeight)
                }

                override fun onError(message: String) {
                    onStitchingError(message)
                }

                override fun onUpdatePreview(preview: Mat) {
                    updatePreviewStitching(preview)
                }
            })
    }

    private fun startCardDetector(context: Context) {
        // Credit-card handling is chosen from the first configured document type only; a null list
        // gives false.
        val isCreditCard = TortavikLensHelper.settings.documentTypes?.get(0) == DocumentType.CREDIT_CARD
        val settings = TortavikLensHelper.settings
        // ordinal passes the enum's position, so reordering CreditCardAutoCaptureMode changes the
        // number handed to the detector.
        val cardSettings = CardDetectorSettings(
            Preferences(context).cropCardModelKey,
            Preferences(context).cropModelKey,
            TortavikLensHelper.deviceSupportGPU(),
            settings.autoRotateIsOn,
            autoCaptureOn,
            isCreditCard,
            settings.creditCardMarginTop,
            settings.creditCardMarginBottom,
            settings.creditCardAutoCaptureMode.ordinal,
            isFraudDetectionOn(context))
        cardDetector = CardDetector(cardSettings, context, frameCallback, resultCallback,
            object :
                Listener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    drawGreenBox(corners, sourceWidth, sourceHeight)
                }

                override fun onError(message: String) {
                    onDocumentDetectorError(message)
                }
            },
            object : AutoCaptureCreditCardListener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    drawGreenBox(corners, sourceWidth, sourceHeight)
                }

                override fun onDone() {
                    onAutoCaptureDone()
                }

                override fun onWaiting() {
                    onAutoCaptureWaiting()
                }

                override fun onProgress(progress: Float) {
                    onAutoCaptureProgress(progress)
                }

                override fun onError(message: String) {
                    onDocumentDetectorError(message)
                }

                override fun onCreditCardDone(out: Mat) {
                    onAutoCaptureCreditCardDone(out)
                }
            })
    }

    /**
     * Final image from card or check auto-capture. Fraud data and corners are read first, then the
     * image is saved and checked for glare, the card detector is closed, and a single-path list is
     * posted as the result.
     */
    override fun onAutoCaptureCreditCardDone(outMat: Mat) {
        AnalyticsHelper.log(AnalyticsEvent.CAMERA_AUTO_CAPTURE_END,
            listener.context,
            AnalyticsParams.SOURCE,
            "menu")
        val context = listener.context

        // Fraud scores and corners are read from cardDetector, so both must run before it is
        // closed below.
        if (isFraudDetectionOn(context)) {
            saveCardFraudDetectionResults(context)
        }
        // The returned list is not used; the call matters for the corners and image size it writes
        // to Preferences.
        getCardCorners(context, outMat)
        val documentPath = SaveMatTask.saveMat(context, outMat)
        val hasGlare = GlareDetector.hasGlare(outMat)
        cardDetector?.close()
        cardDetector = null
        // With currentMode null, the next changeMode builds a new detector instead of skipping on
        // a matching mode.
        currentMode = null
        postToMainThread { listener.onImageProcessingFinish(listOf(documentPath), Pair(false, 0.0f), hasGlare, true, true) }
    }

    /**
     * Auto-capture completion from the document, card, check and barcode listeners all lands here.
     * Only the document detector is closed, and the listener is called directly on this thread
     * rather than through postToMainThread.
     */
    override fun onAutoCaptureDone() {
        AnalyticsHelper.log(AnalyticsEvent.CAMERA_AUTO_CAPTURE_END,
            listener.context,
            AnalyticsParams.SOURCE,
            "menu")
        documentDetector?.close()
        documentDetector = null
        currentMode = null
        listener.onAutoCapture()
    }

    /**
     * Manual OCR result: saves the OCR image, builds a JSON from the score, the text and the saved
     * file's absolute path, stores and reports it, and notifies the server with this object as
     * callback. The detector stays alive for further frames.
     */
    override fun onCaptureOCRDone(
        score: Double,
        ocrText: String,
        ocrImage: Mat
    ) {
        super.onCaptureOCRDone(score, ocrText, ocrImage)
        val context = listener.context
        val nameFile = SaveMatTask.saveMat(context, ocrImage)
        val threadPool = Executors.newSingleThreadExecutor()
        threadPool.execute{
            SaveLogsHelper.saveCroppedImage(context, nameFile)
        }
        threadPool.shutdown()
        // getFileByName turns the name returned by saveMat into a file whose full path goes into
        // the JSON.
        val imagePath = FilesHelper.getFileByName(context, nameFile).absolutePath
        val ocrJSON = OCRDetector.createOCRJSON(score, ocrText, imagePath)
        // Stored as text, and each new result replaces the previous one.
        Preferences(context).lastOCRJson = ocrJSON.toString()
        listener.onCaptureDone(ocrJSON)
        ExportLogsHelper.appendLog("onCaptureOCRDone: ${ocrJSON.toString(2)}", context)
        ocrJSON.let {
            // Passing this makes the server reply arrive in onSuccessNotifyServer.
            NotifyServerHelper.notifyServerOfOCRReady(it, this, context)
        }
    }

    /**
     * Same as onCaptureOCRDone, except that it closes the OCR detector and clears currentMode, so
     * further OCR frames start a new detector.
     */
    override fun onAutoCaptureOCRDone(
        score: Double,
        ocrText: String,
        ocrImage: Mat
    ) {
        super.onAutoCaptureOCRDone(score, ocrText, ocrImage)
        val context = listener.context
        val nameFile = SaveMatTask.saveMat(context, ocrImage)
        val threadPool = Executors.newSingleThreadExecutor()
        threadPool.execute{
            SaveLogsHelper.saveCroppedImage(context, nameFile)
        }
        threadPool.shutdown()
        val imagePath = FilesHelper.getFileByName(context, nameFile).absolutePath
        val ocrJSON = OCRDetector.createOCRJSON(score, ocrText, imagePath)
        Preferences(context).lastOCRJson = ocrJSON.toString()
        ocrDetector?.close()
        ocrDetector = null
        currentMode = null
        listener.onAutoCaptureDone(ocrJSON)
        ExportLogsHelper.appendLog("onAutoCaptureOCRDone: ${ocrJSON.toString(2)}", context)
        ocrJSON.let {
            NotifyServerHelper.notifyServerOfOCRReady(it, this, context)
        }
    }

    /**
     * Progress JSON carries no image path; it is only forwarded and logged.
     */
    override fun onCaptureOCRProgress(score: Double, ocrText: String) {
        super.onCaptureOCRProgress(score, ocrText)
        val ocrJSON = OCRDetector.createOCRJSON(score, ocrText)
        listener.onCaptureProgress(ocrJSON)
        val context = listener.context
        ExportLogsHelper.appendLog("onCaptureOCRProgress: ${ocrJSON.toString(2)}", context)
    }

    override fun onAutoCaptureOCRProgress(score: Double, ocrText: String) {
        super.onAutoCaptureOCRProgress(score, ocrText)
        val ocrJSON = OCRDetector.createOCRJSON(score, ocrText)
        listener.onAutoCaptureProgress(ocrJSON)
        val context = listener.context
        ExportLogsHelper.appendLog("onAutoCaptureOCRProgress: ${ocrJSON.toString(2)}", context)
    }

    override fun onAutoCaptureWaiting() {
        super.onAutoCaptureWaiting()
    }

    /**
     * Closes only the detector belonging to currentMode and nulls its field; with currentMode
     * null, nothing is closed.
     */
    private fun releaseDetectors() {
        when (currentMode) {
            ProcessorMode.DocumentDetectorMode -> {
                releaseDocumentDetector()
            }
            ProcessorMode.CardDetectorMode -> {
                cardDetector?.close()
                cardDetector = null
            }
            ProcessorMode.StitchingMode -> {
                stitchingDetector?.close()
                stitchingDetector = null
            }
            ProcessorMode.CheckDetectorMode -> {
                checkDetector?.close()
                checkDetector = null
            }
            ProcessorMode.W2DetectorMode -> {
                releaseDocumentDetector()
            }
            ProcessorMode.W9DetectorMode -> {
                releaseDocumentDetector()
            }
            ProcessorMode.OCRDetectorMode -> {
                ocrDetector?.close()
                ocrDetector = null
            }
            ProcessorMode.BarcodesDetectorMode -> {
                barcodeDetector?.close()
                barcodeDetector = null
            }
            else -> {}
        }
    }

    /**
     * Builds the OCR detector with a bounding box derived from the frame and the OCR view size.
     * Manual and auto-capture results come back through the two listeners below.
     */
    private fun startOcrDetector(context: Context, frame: Frame?) {
        val cropModelKey = Preferences(context).cropModelKey
        val settings = OCRDetectorSettings(
            cropModelKey,
            TortavikLensHelper.settings.ocrRegex,
            TortavikLensHelper.settings.usesAlternativeOCRModel
        )
        val width = TortavikLensHelper.settings.ocrViewWidth ?: 80
        val height = TortavikLensHelper.settings.ocrViewHeight ?: 10
        // Without a frame (gallery and browser) a 1280 x 720 camera frame is assumed.
        val frameHeight = frame?.height ?: 720
        val frameWidth = frame?.width ?: 1280
        // The box is set on the portrait screen, so the landscape frame's sides are swapped for it.
        ocrDetector = OCRDetector(getBoundingBox(frameHeight, frameWidth, width, height),
            settings, context, frameCallback, resultCallback, object : OCRDetector.Listener {
                override fun onProgress(score: Double, text: String) {
                    onCaptureOCRProgress(score, text)
                }

                override fun onDone(score: Double, text: String, mat: Mat) {
                    onCaptureOCRDone(score, text, mat)
                }
            }, object : OCRDetector.AutoCaptureListener {
                override fun onProgress(score: Double, text: String) {
                    onAutoCaptureOCRProgress(score, text)
                }

                override fun onDone(score: Double, text: String, mat: Mat) {
                    onAutoCaptureOCRDone(score, text, mat)
                }

                override fun onWaiting() {
                    onAutoCaptureWaiting()
                }

            })
    }

    /**
     * GPU is requested only when the device supports it and no earlier test has stored
     * isGPUSupported as false.
     */
    private fun startDocumentDetector(context: Context, isFraudDetectionOn: Boolean) {
        val settings = TortavikLensHelper.settings
        val documentDetectorSettings = DocumentDetectorSettings(
            Preferences(context).cropModelKey,
            TortavikLensHelper.deviceSupportGPU() && Preferences(context).isGPUSupported,
            settings.autoRotateIsOn,
            autoCaptureOn,
            isFraudDetectionOn,
            settings.cleanBorderIsOn,
            settings.autoSkewCorrectionIsOn,
            settings.dewarpingIsOn,
            settings.softBinarizationIsOn,
            settings.autoCaptureFrameConfidence,
            settings.autoCaptureMarginRatio
        )
        documentDetector = DocumentDetector(documentDetectorSettings,
            context,
            frameCallback,
            resultCallback,
            object :
                Listener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    // Until the GPU test has run, corners are used to check GPU output instead of
                    // being drawn; after that, testGpuSupport draws them.
                    testGpuSupport(corners, sourceWidth, sourceHeight, context)
                }

                override fun onError(message: String) {
                    onDocumentDetectorError(message)
                    // Any of these three messages counts as a GPU failure, but only while the test
                    // is pending, since testGpuNotSupported does nothing once isGPUTested is set.
                    when (message) {
                        "OpenCVFalse" -> testGpuNotSupported(context)
                        "FastModelFalse" -> testGpuNotSupported(context)
                        "NormalModelFalse" -> testGpuNotSupported(context)
                    }
                }
            },
            object :
                AutoCaptureListener {
                override fun onCornersDetected(
                    corners: Mat,
                    sourceWidth: Int,
                    sourceHeight: Int
                ) {
                    testGpuSupport(corners, sourceWidth, sourceHeight, context)
                }

                override fun onDone() {
                    onAutoCaptureDone()
                }

                override fun onWaiting() {
                    onAutoCaptureWaiting()
                }

                override fun onProgress(progress: Float) {
                    onAutoCaptureProgress(progress)
                }

                override fun onError(message: String) {
                    onDocumentDetectorError(message)
                    // In the auto-capture listener, only NoModelDetected starts the GPU fallback
                    // check.
                    if (message == "NoModelDetected") {
                        testGpuNotSupported(context)
                    }
                }

            })


        // One-time GPU probe: right after creation, the detector processes the test frame from
        // GPUHelper.getGPUFrame. isGPUTested is not set here, only in testGpuSupport and
        // testGpuNotSupported. The !! relies on the assignment just above.
        if (!Preferences(context).isGPUTested) {
            ExportLogsHelper.appendLog("Testing GPU -> start")
            LogHelper.d("ImageProcessor", "Testing GPU -> start")
            if (TortavikLensHelper.isGPUSupported() && TortavikLensHelper.settings.gpuIsOn) {
                val gpuFrame = GPUHelper.getGPUFrame(context)
                documentDetector!!.processFrame(
                    gpuFrame.byteArray,
                    gpuFrame.bitmap.width,
                    gpuFrame.bitmap.height
                )
            }
        }
    }

    private fun releaseDocumentDetector() {
        documentDetector?.close()
        documentDetector = null
    }

    /**
     * Closes every detector regardless of mode and nulls all six references.
     */
    fun closeAll() {
        documentDetector?.close()
        cardDetector?.close()
        checkDetector?.close()
        ocrDetector?.close()
        stitchingDetector?.close()
        barcodeDetector?.close()
        documentDetector = null
        cardDetector = null
        checkDetector = null
        ocrDetector = null
        stitchingDetector = null
        barcodeDetector = null
    }

    /**
     * The first call after the document detector is built marks the GPU as tested and checks these
     * corners with GPUHelper. If the check fails, GPU use is switched off in the helper and in
     * Preferences, the detector is released and currentMode is cleared, so the next frame rebuilds
     * it without GPU. Corners are drawn only on later calls.
     */
    private fun testGpuSupport(cornersMat: Mat, sourceWidth: Int, sourceHeight: Int, context: Context) {
        if (!Preferences(context).isGPUTested) {
            Preferences(context).isGPUTested = true
            val isGPUSupported = GPUHelper.isGpuSupported(cornersMat, context)
            if (!isGPUSupported) {
                TortavikLensHelper.setGPUSupported(false)
                Preferences(context).isGPUSupported = false
                releaseDocumentDetector()
                currentMode = null
                ExportLogsHelper.appendLog("Testing GPU -> GPU NOT SUPPORTED")
                LogHelper.d("ImageProcessor", "Testing GPU -> GPU NOT SUPPORTED")
            }
            ExportLogsHelper.appendLog("Testing GPU -> finish isGpuSupported: $isGPUSupported")
            LogHelper.d("ImageProcessor", "Testing GPU -> finish isGpuSupported: $isGPUSupported")
        } else {
            drawGreenBox(cornersMat, sourceWidth, sourceHeight)
        }
    }

    /**
     * Marks the GPU as tested before handing the check to GPUHelper, so repeated error callbacks
     * start it only once.
     */
    private fun testGpuNotSupported(context: Context) {
        if (!Preferences(context).isGPUTested) {
            Preferences(context).isGPUTested = true
            GPUHelper.checkGPUSupport(
                context,
                Preferences(context).cropModelKey,
                GpuSupportCallback(context)
            )
        }
    }

    /**
     * Runs the card detector's crop on a full picture. The three Mats and the two four-slot arrays
     * are output buffers filled by cropImage, and total is the number of documents it reports.
     * Zero, or a missing detector, saves the uncropped picture instead.
     */
    private fun cropCard(mat: Mat) {
        val context = listener.context
        val cropped = Mat()
        val rotated = Mat()
        val flipped = Mat()
        val cropProbabilities = FloatArray(4)
        val rotationProbabilities = FloatArray(4)

        // Fraud results are saved before cropping, from whatever the card detector holds at this
        // point.
        if (isFraudDetectionOn(context)) {
            saveCardFraudDetectionResults(context)
        }
        EventDurationTracker.startTrackingDurationFor(TimedEvent.inferenceCropTime)
        val total = cardDetector?.cropImage(mat, cropped, rotated, flipped,
            cropProbabilities, rotationProbabilities) ?: 0
        EventDurationTracker.stopTrackingDurationFor(TimedEvent.inferenceCropTime)

        if (total == 0) {
            saveDocument(context, mat, false)
        } else {
            val cornersInPreview = getCardCorners(context, mat)
            val croppedImages = listOf(cropped, rotated, flipped)
            // Empty outputs are skipped before the glare check, and one crop with glare marks the
            // whole result.
            val documentsHasGlare = croppedImages.any { !it.size().empty() && GlareDetector.hasGlare(it) }
            saveDocuments(mat, total, croppedImages,
                cropProbabilities, rotationProbabilities,true, cornersInPreview, documentsHasGlare)
        }
    }

    /**
     * Needs both the global setting and the stored per-device flag in Preferences.
     */
    private fun isFraudDetectionOn(context: Context): Boolean {
        return TortavikLensHelper.settings.fraudDetectionIsOn && Preferences(context).isFraudDetectionOn
    }

    private fun saveDocumentFraudDetection(context: Context) {
        if (isFraudDetectionOn(context)) {
            ExportLogsHelper.appendLog("ImageProcessor -> saveFraudDetectionResults start", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> saveFraudDetectionResults start")
            saveFraudDetectionResults(context, documentDetector)
            ExportLogsHelper.appendLog("ImageProcessor -> saveFraudDetectionResults finished", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> saveFraudDetectionResults finished")
        }
    }

    private fun saveCheckFraudDetection(context: Context) {
        if (isFraudDetectionOn(context)) {
            ExportLogsHelper.appendLog("ImageProcessor -> saveFraudDetectionResults start", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> saveFraudDetectionResults start")
            saveFraudDetectionResults(context, checkDetector)
            ExportLogsHelper.appendLog("ImageProcessor -> saveFraudDetectionResults finished", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> saveFraudDetectionResults finished")
        }
    }

    /**
     * Card version of saveFraudDetectionResults, reading from cardDetector, with trace logs around
     * it.
     */
    private fun saveCardFraudDetectionResults(context: Context) {
        LogHelper.d("TRACK_CAMERA", "init saveCardFraudDetectionResults")
        val lcdProbabilities = cardDetector?.lcdProbabilities
        val lcdRounded = DoubleArray(1)
        // Only the last value of each probability array is kept. If the detector or its
        // probabilities are null, both slots stay 0.0, which lcdResultsJson turns into an lcd
        // score of 1.0 with value false and a document score of 1.0 with value true.
        lcdProbabilities?.first?.let { lcdRounded[0] = round(it.last(), 2) }
        val documentRounded = DoubleArray(1)
        lcdProbabilities?.second?.let { documentRounded[0] = round(it.last(), 2) }
        val scoresRounded = Pair(lcdRounded, documentRounded)
        val detectedObjects = cardDetector?.detectedObjects ?: JSONArray()
        // lcdScores stays an empty array when there were no probabilities, even though the rounded
        // pair still holds 0.0.
        val lcdScores = if (lcdProbabilities != null) JSONArray(scoresRounded.first) else JSONArray()
        Preferences(context).detectedObjects = detectedObjects.toString()
        Preferences(context).lcdScores = lcdScores.toString()
        Preferences(context).lcdResults = lcdResultsJson(scoresRounded)
        LogHelper.d("TRACK_CAMERA", "end saveCardFraudDetectionResults")
    }

    /**
     * Same steps as saveCardFraudDetectionResults for any FraudDetectorContract; the document and
     * check paths pass their own detector, which may be null.
     */
    private fun saveFraudDetectionResults(context: Context, contract: FraudDetectorContract?) {
        val lcdProbabilities = contract?.lcdProbabilities
        val lcdRounded = DoubleArray(1)
        lcdProbabilities?.first?.let { lcdRounded[0] = round(it.last(), 2) }
        val documentRounded = DoubleArray(1)
        lcdProbabilities?.second?.let { documentRounded[0] = round(it.last(), 2) }
        val scoresRounded = Pair(lcdRounded, documentRounded)
        val detectedObjects = contract?.detectedObjects ?: JSONArray()
        val lcdScores = if (lcdProbabilities != null) JSONArray(scoresRounded.first) else JSONArray()
        Preferences(context).detectedObjects = detectedObjects.toString()
        Preferences(context).lcdScores = lcdScores.toString()
        Preferences(context).lcdResults = lcdResultsJson(scoresRounded)
    }

    /**
     * Builds one object per index of the lcd array and reads the document array at the same index;
     * the callers' arrays have one slot each.
     */
    private fun lcdResultsJson(scoresRounded: Pair<DoubleArray, DoubleArray>?): String {
        if (scoresRounded == null) return JSONArray().toString()

        val array = JSONArray()
        val (lcdProbs, documentProbs) = scoresRounded
        // Each score is the confidence of the side chosen. Example: lcd 0.8 and document 0.3 give
        // lcd {score 0.8, value true} and document {score 0.7, value true}, because the document
        // value is true at or below 0.5 while the lcd value is true above it.
        lcdProbs.forEachIndexed { i, lcdProb ->
            val documentProb = documentProbs[i]
            val docResult = JSONObject()
            docResult.put("document", JSONObject().apply {
                this.put("score", if (documentProb > 0.5) documentProb else 1.0 - documentProb)
                this.put("value", documentProb <= 0.5)
            })
            docResult.put("lcd", JSONObject().apply {
                this.put("score", if (lcdProb > 0.5) lcdProb else 1.0 - lcdProb)
                this.put("value", lcdProb > 0.5)
            })
            array.put(docResult)
        }
        return array.toString()
    }

    /**
     * Crops a check picture when isCrop is set, falling back to the uncropped picture when
     * cropImage reports zero documents. Fraud results are saved after a successful crop and in the
     * uncropped branch, but not when the crop finds nothing.
     */
    private fun cropCheck(mat: Mat, isCrop: Boolean) {
        val context = listener.context
        if (isCrop) {
            val cropped = Mat()
            val rotated = Mat()
            val flipped = Mat()
            val cropProbabilities = FloatArray(4)
            val rotationProbabilities = FloatArray(4)

            EventDurationTracker.startTrackingDurationFor(TimedEvent.inferenceCropTime)
            val total = checkDetector?.cropImage(
                mat, cropped, rotated, flipped,
                cropProbabilities, rotationProbabilities
            ) ?: 0
            EventDurationTracker.stopTrackingDurationFor(TimedEvent.inferenceCropTime)

            if (total == 0) {
                saveDocument(context, mat, false)
            } else {
                saveCheckFraudDetection(context)
                val croppedImages = listOf(cropped, rotated, flipped)
                saveDocuments(
                    mat, total, croppedImages,
                    cropProbabilities, rotationProbabilities, true, null, false
                )
            }
        } else {
            saveCheckFraudDetection(context)
            saveDocument(context, mat, false)
        }
    }

    /**
     * Barcode still picture: decoded and turned landscape like the other pictures, timed, then
     * cropped per barcode by cropBarcodes.
     */
    private fun cropBarcodeFrame(frame: Frame) {
        try {
            checkNotDisabled()
            val context = listener.context

            val bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size, BitmapFactory.Options())
            val mat = Mat()
            Utils.bitmapToMat(bitmap, mat)

            if (mat.rows() > mat.cols()) {
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
            }

            ExportLogsHelper.appendLog(
                "Image resolution height: ${mat.rows()}  width:  ${mat.cols()}",
                context
            )

            // Seconds since listener.startTimeForProcess. For example, 2500 ms gives 2.5, which is
            // passed through format(1). The start time is then reset so the next step measures
            // from here.
            val endTimeForProcess = (System.currentTimeMillis() - listener.startTimeForProcess).toDouble() / 1000
            listener.startTimeForProcess = System.currentTimeMillis()
            val formatedMilis = endTimeForProcess.format(1)
            ExportLogsHelper.appendLog("Transform photo on Capture SDK - Finished, time in seconds: $formatedMilis",
                context.applicationContext)
            LogHelper.d("PHOTO_PROCESS", "Transform photo on Capture SDK - Finished, time in seconds: $formatedMilis")

            // Passes the frame's reported width and height, not those of the decoded bitmap or the
            // rotated Mat.
            cropBarcodes(mat, bitmap, frame.width, frame.height)
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processPicture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    /**
     * Asks the barcode detector to find barcodes in the bitmap, with the camera rotation. On
     * success with barcodes, each one is cut out; with none found, or on failure, the uncropped
     * Mat is saved. The crop timer stops in both callbacks.
     */
    private fun cropBarcodes(mat: Mat, bitmap: Bitmap, width: Int, height: Int) {
        EventDurationTracker.startTrackingDurationFor(TimedEvent.inferenceCropTime)
        val context = listener.context
        val rotation = getCameraRotation()
        barcodeDetector?.crop(bitmap, width, height, rotation, { barcodes, _, _ ->
            EventDurationTracker.stopTrackingDurationFor(TimedEvent.inferenceCropTime)

            if (barcodes.isEmpty()) {
                saveDocument(context, mat, false)
            } else {
                processBarcodeCrops(bitmap, barcodes)
            }
        }, {
            EventDurationTracker.stopTrackingDurationFor(TimedEvent.inferenceCropTime)
            saveDocument(context, mat, false)
            ExportLogsHelper.appendLog("Error cropping barcodes", listener.context)
        })
    }

    /**
     * Cuts each barcode's quadrilateral out of the bitmap, converts it to a Mat and turns it back
     * by the camera rotation. All crops are saved together; with no source Mat, no document
     * metadata is written.
     */
    private fun processBarcodeCrops(bitmap: Bitmap, barcodes: List<Barcode>) {
        val matList = mutableListOf<Mat>()

        for (barcode in barcodes) {
            val croppedMat = Mat()
            val croppedBitmap = cropBitmapToQuad(bitmap, barcode.corners)
            Utils.bitmapToMat(croppedBitmap, croppedMat)

            // Rotation is queried again for every barcode. Example: 90 gives ROTATE_90_CLOCKWISE;
            // at 0 the crop is left as is.
            val rotation = getCameraRotation()
            if (rotation != 0) {
                Core.rotate(croppedMat, croppedMat, rotateForBarcode(rotation))
            }
            matList.add(croppedMat)
        }

        saveDocuments(
            sourceMat = null,
            total = barcodes.size,
            documents = matList,
            documentProbabilities = FloatArray(0),
            rotationProbabilities = FloatArray(0),
            isCrop = true,
            cornersInPreview = null,
            hasGlare = false
        )
    }

    /**
     * Maps degrees to OpenCV rotate codes; any other value gives -1, and callers only call this
     * when the rotation is not 0.
     */
    private fun rotateForBarcode(rotationDegrees: Int): Int = when (rotationDegrees) {
        90 -> Core.ROTATE_90_CLOCKWISE
        180 -> Core.ROTATE_180
        270 -> Core.ROTATE_90_COUNTERCLOCKWISE
        else -> -1
    }
    /**
     * Reads corners at indices 0 to 3 as top-left, top-right, bottom-right and bottom-left.
     */
    private fun cropBitmapToQuad(source: Bitmap, corners: Array<android.graphics.Point>): Bitmap {
        val tl = corners[0]
        val tr = corners[1]
        val br = corners[2]
        val bl = corners[3]
        return cropBitmapPolygon(source, tl, tr, br, bl)
    }

    /**
     * Masks the source to the polygon: the shape is filled on a transparent bitmap of the same
     * size, then the source is drawn over it with SRC_IN, so source pixels survive only inside the
     * shape. The output keeps the full source size and is not trimmed to the polygon.
     */
    private fun cropBitmapPolygon(
        source: Bitmap,
        tl: android.graphics.Point,
        tr: android.graphics.Point,
        br: android.graphics.Point,
        bl: android.graphics.Point
    ): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val path = Path().apply {
            // Each corner (x, y) is placed at (y, height - x), a quarter-turn mapping of the
            // corner coordinates. Example: (10, 20) on a source 1000 tall lands at (20, 990).
            moveTo(tl.y.toFloat(), source.height.toFloat() - tl.x)
            lineTo(tr.y.toFloat(), source.height.toFloat() - tr.x)
            lineTo(br.y.toFloat(), source.height.toFloat() - br.x)
            lineTo(bl.y.toFloat(), source.height.toFloat() - bl.x)
            close()
        }

        val paint = Paint().apply {
            // The fill colour never shows in the output; SRC_IN only uses the fill's coverage.
            color = Color.GREEN
            style = Paint.Style.FILL
        }

        canvas.drawPath(path, paint)
        val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        canvas.drawBitmap(source, 0f, 0f, bitmapPaint)
        return output
    }

    /**
     * Shared still-picture path for the document, W2, W9 and bank-statement modes: decode, turn
     * portrait to landscape, log size and elapsed time, then crop or save whole through
     * cropDocuments.
     */
    private fun cropDocumentsFrame(frame: Frame, isCrop: Boolean) {
        try {
            checkNotDisabled()
            val context = listener.context
            ExportLogsHelper.appendLog(
                "ImageProcessor -> processDocumentPicture bitmapToMat",
                context
            )
            LogHelper.d("ImageProcessor", "ImageProcessor -> processDocumentPicture bitmapToMat")

            val bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.size, BitmapFactory.Options())
            val mat = Mat()
            Utils.bitmapToMat(bitmap, mat)

            ExportLogsHelper.appendLog("ImageProcessor -> bitmapToMat finished", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> bitmapToMat finished")

            if (mat.rows() > mat.cols()) {
                ExportLogsHelper.appendLog("ImageProcessor -> mat.rows() > mat.cols()", context)
                LogHelper.d("ImageProcessor", "ImageProcessor -> mat.rows() > mat.cols()")
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
                ExportLogsHelper.appendLog("ImageProcessor -> rotate finished", context)
                LogHelper.d("ImageProcessor", "ImageProcessor -> rotate finished")
            }

            ExportLogsHelper.appendLog(
                "Image resolution height: ${mat.rows()}  width:  ${mat.cols()}",
                context
            )

            // Raw milliseconds since listener.startTimeForProcess, unlike the seconds logged by
            // cropBarcodeFrame; the start time is then reset.
            val endTimeForProcess = (System.currentTimeMillis() - listener.startTimeForProcess).toDouble()
            listener.startTimeForProcess = System.currentTimeMillis()
            val formatedMilis = endTimeForProcess.format(1)
            ExportLogsHelper.appendLog("Transform photo on Capture SDK - Finished, time in milliseconds: $formatedMilis",
                context.applicationContext)
            LogHelper.d("PHOTO_PROCESS", "Transform photo on Capture SDK - Finished, time in milliseconds: $formatedMilis")

            cropDocuments(mat, isCrop)

        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during processPicture: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
        } finally {
            postToMainThread { listener.setImageProcessorBusy(false) }
        }
    }

    /**
     * With isCrop, runs the document detector's crop into three output Mats and two probability
     * arrays, and saves the detected documents or, when none are found, the whole picture. Without
     * isCrop, the picture is saved whole.
     */
    private fun cropDocuments(mat: Mat, isCrop: Boolean) {
        val context = listener.context
        ExportLogsHelper.appendLog(
            "ImageProcessor -> cropDocuments - isCrop: $isCrop",
            context.applicationContext
        )
        if (isCrop) {
            val cropped = Mat()
            val rotated = Mat()
            val flipped = Mat()
            val cropProbabilities = FloatArray(4)
            val rotationProbabilities = FloatArray(4)
            ExportLogsHelper.appendLog(
                "ImageProcessor -> documentDetector?.cropImage start",
                context
            )
            LogHelper.d("ImageProcessor", "ImageProcessor -> documentDetector?.cropImage start")

            EventDurationTracker.startTrackingDurationFor(TimedEvent.inferenceCropTime)
            val total = documentDetector?.cropImage(mat, cropped, rotated, flipped, cropProbabilities, rotationProbabilities, true) ?: 0
            EventDurationTracker.stopTrackingDurationFor(TimedEvent.inferenceCropTime)

            ExportLogsHelper.appendLog(
                "ImageProcessor -> documentDetector?.cropImage finished",
                context
            )
            LogHelper.d("ImageProcessor", "ImageProcessor -> documentDetector?.cropImage finished")

            ExportLogsHelper.appendLog(
                "ImageProcessor -> cropDocuments - documentsDetected: $total",
                context.applicationContext
            )

            // Fraud results are stored before the branch on total, so they are saved even when no
            // document is found.
            saveDocumentFraudDetection(context)

            if (total == 0) {
                saveDocument(context, mat, false)
            } else {
                // Corners are only collected when fraud detection is on; otherwise the list is
                // empty.
                val cornersInPreview = getDocumentCorners(context, mat)
                val croppedImages = listOf(cropped, rotated, flipped)
                saveDocuments(mat, total, croppedImages,
                    cropProbabilities, rotationProbabilities, true, cornersInPreview, false)
            }
        } else {
            saveDocumentFraudDetection(context)
            saveDocument(context, mat, false)
        }
    }

    /**
     * Reads the detector's last corner rectangle, stores the corners and image size in Preferences
     * through updateCorners, and logs the time taken in seconds. Without fraud detection or a
     * detector, an empty list is returned and Preferences is left untouched.
     */
    private fun getDocumentCorners(context: Context, mat: Mat): ArrayList<Point> {
        return if (isFraudDetectionOn(context) && documentDetector != null) {
            ExportLogsHelper.appendLog("Start - updateDocumentCorners", context)
            val startTime = System.currentTimeMillis()
            val cornersMat = Mat()
            documentDetector?.getRect(cornersMat)
            val cornersInPreview = updateCorners(context, mat, cornersMat)
            val endTime = System.currentTimeMillis()
            val diffTime = (endTime - startTime).toDouble() / 1000
            ExportLogsHelper.appendLog("End - updateDocumentCorners - Time: $diffTime", context)
            cornersInPreview
        } else {
            ArrayList()
        }
    }

    /**
     * Card version of getDocumentCorners, without timing.
     */
    private fun getCardCorners(context: Context, mat: Mat): ArrayList<Point> {
        return if (isFraudDetectionOn(context) && cardDetector != null) {
            val cornersMat = Mat()
            cardDetector?.getRect(cornersMat)
            updateCorners(context, mat, cornersMat)
        } else {
            ArrayList()
        }
    }

    /**
     * True only for landscape; a square bitmap counts as not wide and so takes the auto-crop
     * branch.
     */
    private fun isWide(bitmap: Bitmap): Boolean = bitmap.width > bitmap.height

    /**
     * A failure to read corners is only logged; the empty list and the image size are still
     * written to Preferences, replacing earlier values.
     */
    private fun updateCorners(context: Context, mat: Mat, cornersMat: Mat): ArrayList<Point> {
        val cornersInPreview = ArrayList<Point>()

        try {
            MatHelper.getCornersFromMat(cornersMat, cornersInPreview)
        } catch (exception: Exception) {
            LogHelper.d("ImageProcessor", "cornersMat is empty : ${exception.message}")
        }

        val sizeMat = mat.size()
        val corners = JsonParserHelper.parseCoords(cornersInPreview)
        val size = JsonParserHelper.parseSize(sizeMat)
        Preferences(context).corners = corners.toString()
        Preferences(context).imageSize = size.toString()

        return cornersInPreview
    }

    /**
     * Saves crops and posts their file names in one result. With multi-page capture, the first
     * total documents are each blur-checked, saved and copied to the log store. Otherwise, only
     * the document with the most pixels is handled and total is ignored.
     */
    private fun saveDocuments(sourceMat: Mat?, total: Int, documents: List<Mat>,
                              documentProbabilities: FloatArray, rotationProbabilities: FloatArray,
                              isCrop: Boolean, cornersInPreview: ArrayList<Point>?, hasGlare: Boolean) {
        val context = listener.context
        ExportLogsHelper.appendLog("ImageProcessor -> Document Probabilities: ${documentProbabilities.contentToString()}", context)
        ExportLogsHelper.appendLog("ImageProcessor -> Rotation Probabilities: ${rotationProbabilities.contentToString()}", context)

        ExportLogsHelper.appendLog("ImageProcessor -> Start - saveDocuments functions", context)
        LogHelper.d("ImageProcessor", "ImageProcessor -> Start - saveDocuments functions")

        var result = Pair(false, 0.0f)
        val documentsName: MutableList<String> = mutableListOf()
        // Null when no source Mat is given, as for barcodes, which skips the metadata below.
        val vSize: Size? = sourceMat?.size()
        if (TortavikLensHelper.settings.multiplePagesCaptureIsOn) {
            for (i in 0 until total) {
                // Size is taken before any check rotation, so the metadata records the unrotated
                // crop size.
                val size = documents[i].size()
                ExportLogsHelper.appendLog("ImageProcessor -> Start - documentDetector.isBlurred(documents[$i])", context)
                LogHelper.d("ImageProcessor", "ImageProcessor -> Start - documentDetector.isBlurred(documents[$i])")
                // result is overwritten on every pass, so the listener gets the blur result of the
                // last document.
                result = documentDetector?.isBlurred(documents[i]) ?: Pair(false, 0.0f)

                ExportLogsHelper.appendLog("ImageProcessor -> Finish - documentDetector.isBlurred(documents[$i])", context)
                LogHelper.d("ImageProcessor", "ImageProcessor -> Start - Finish - documentDetector.isBlurred(documents[$i])")

                ExportLogsHelper.appendLog("ImageProcessor -> Start - SaveMatTaskHelper.saveMat $i", context)
                LogHelper.d("ImageProcessor", "ImageProcessor -> Start - SaveMatTaskHelper.saveMat $i")

                // With forceLandscapeImage, a check crop taller than wide is turned
                // counterclockwise before saving.
                if (params.documentType == DocumentType.CHECK && TortavikLensHelper.settings.forceLandscapeImage) {
                    if (documents[i].rows() > documents[i].cols()) {
                        Core.rotate(documents[i], documents[i], Core.ROTATE_90_COUNTERCLOCKWISE)
                    }
                }

                val name = SaveMatTask.saveMat(context, documents[i])
                documentsName.add(name)

                // Metadata lives in a single Preferences value, so with several documents the last
                // one written remains.
                if (vSize != null) saveDocumentMeta(context, vSize, size, cornersInPreview)

                ExportLogsHelper.appendLog("ImageProcessor -> Finished - SaveMatTaskHelper.saveMat $i", context)
                LogHelper.d("ImageProcessor", "ImageProcessor -> Finished - SaveMatTaskHelper.saveMat $i")

                // Copying the crop into the log store runs on a separate executor so that saving
                // is not held up. Each iteration creates its own single-thread executor, shut down
                // once its copy is done.
                val threadPool = Executors.newSingleThreadExecutor()
                threadPool.execute{
                    SaveLogsHelper.saveCroppedImage(context, name)
                }
                threadPool.shutdown()
            }
        } else {
            // total() is rows times columns. Example: an 800 x 500 crop (400000) wins over an
            // empty output (0).
            val largestDocument = documents.maxBy { it.total() }
            val size = largestDocument.size()
            ExportLogsHelper.appendLog("ImageProcessor -> Start - documentDetector.isBlurred()", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> Start - documentDetector.isBlurred(documents()")
            result = documentDetector?.isBlurred(largestDocument) ?: Pair(false, 0.0f)

            ExportLogsHelper.appendLog("ImageProcessor -> Finish - documentDetector.isBlurred()", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> Finish - documentDetector.isBlurred(documents()")

            ExportLogsHelper.appendLog("ImageProcessor -> Start - SaveMatTaskHelper.saveMat", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> Start - SaveMatTaskHelper.saveMat")

            if (params.documentType == DocumentType.CHECK && TortavikLensHelper.settings.forceLandscapeImage) {
                if (largestDocument.rows() > largestDocument.cols()) {
                    Core.rotate(largestDocument, largestDocument, Core.ROTATE_90_COUNTERCLOCKWISE)
                }
            }

            val name = SaveMatTask.saveMat(context, largestDocument)
            documentsName.add(name)

            if (vSize != null) saveDocumentMeta(context, vSize, size, cornersInPreview)

            ExportLogsHelper.appendLog("ImageProcessor -> Finish - SaveMatTaskHelper.saveMat", context)
            LogHelper.d("ImageProcessor", "ImageProcessor -> Finish - SaveMatTaskHelper.saveMat")

            val threadPool = Executors.newSingleThreadExecutor()
            threadPool.execute{
                SaveLogsHelper.saveCroppedImage(context, name)
            }
            threadPool.shutdown()
        }

        ExportLogsHelper.appendLog("ImageProcessor -> Finish - saveDocuments functions", context)
        LogHelper.d("ImageProcessor", "ImageProcessor -> Finish - saveDocuments functions")

        postToMainThread { listener.onImageProcessingFinish(documentsName, result, hasGlare, true, isCrop) }
    }

    /**
     * Saves the whole picture without cropping, writes metadata with equal original and document
     * sizes and no corners, and posts one path.
     */
    private fun saveDocument(context: Context, mat: Mat, isCrop: Boolean) {
        ExportLogsHelper.appendLog("Start - saveDocument", listener.context)
        // Every image is turned a quarter-turn clockwise before saving, unless it is a check with
        // forceLandscapeImage on.
        if (params.documentType != DocumentType.CHECK || (params.documentType == DocumentType.CHECK && !TortavikLensHelper.settings.forceLandscapeImage)) {
            Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
        }
        val size = mat.size()
        val path = SaveMatTask.saveMat(listener.context, mat)
        saveDocumentMeta(context, size, size, ArrayList())
        postToMainThread { listener.onImageProcessingFinish(path, Pair(false, 0.0f), false, false, isCrop) }
    }

    /**
     * Converts both sizes to whole pixels and stores the JSON from JsonParserHelper in
     * Preferences, replacing the previous metadata.
     */
    private fun saveDocumentMeta(context: Context, mSize: Size, documentSize: Size, cornersInPreview: ArrayList<Point>?) {
        val originalWidth = mSize.width.toInt()
        val originalHeight = mSize.height.toInt()
        val documentWidth = documentSize.width.toInt()
        val documentHeight = documentSize.height.toInt()
        val documentMeta = JsonParserHelper.parseDocumentMeta(originalWidth, originalHeight,
            documentWidth, documentHeight, cornersInPreview)
        Preferences(context).documentMeta = documentMeta
    }

    /**
     * Turns a Mat of corner points into boxes on the listener. Points are grouped four at a time;
     * with multi-page capture every group is drawn, otherwise only the largest one.
     */
    override fun drawGreenBox(cornersMat: Mat, sourceWidth: Int, sourceHeight: Int) {
        resetDrawBox()
        val cornersInPreview = ArrayList<Point>()
        MatHelper.getCornersFromMat(cornersMat, cornersInPreview)
        // windowed(4, 4) drops an incomplete last group. Example: 9 points give 2 boxes, and the
        // ninth point is ignored.
        val chunks = cornersInPreview.windowed(4, 4)
        if (TortavikLensHelper.settings.multiplePagesCaptureIsOn) {
            for (chunk in chunks) {
                val sortedChunk = MatCornersHelper.sortPoints(chunk.toTypedArray())
                BoxDrawHelper.drawDocumentBox(sortedChunk, sourceWidth, sourceHeight, listener, currentMode)
            }
        } else {
            // Size is the area of the rectangle spanned by sorted points 0 and 2. Example: (10,
            // 20) and (110, 220) give 100 * 200 = 20000; a missing point scores 0.
            val largestChunk = chunks.maxByOrNull {
                val sortedPoints = MatCornersHelper.sortPoints(it.toTypedArray())
                val topLeft = sortedPoints[0]
                val bottomRight = sortedPoints[2]
                return@maxByOrNull if (topLeft != null && bottomRight != null) {
                    abs(topLeft.x - bottomRight.x) * abs(topLeft.y - bottomRight.y)
                } else {
                    0.0
                }
            }
            if (largestChunk != null) {
                val sortedChunk = MatCornersHelper.sortPoints(largestChunk.toTypedArray())
                BoxDrawHelper.drawDocumentBox(sortedChunk, sourceWidth, sourceHeight, listener, currentMode)
            }
        }
    }

    /**
     * Clears earlier boxes, then draws one box for each barcode from its corners.
     */
    private fun drawBarcodeBoxes(barcodes: List<Barcode>, width: Int, height: Int) {
        resetDrawBox()
        barcodes.forEach { barcode ->
            BoxDrawHelper.drawBarcodeBox(barcode.corners, listener, width, height)
        }
    }

    /**
     * Imported pictures for message 3. Portrait pictures, when gallery auto-crop is on, are turned
     * landscape and cropped by the mode for the document type, and their crop paths post their own
     * results. The remaining pictures are turned portrait, blur-checked, saved and reported
     * together in one callback.
     */
    private fun processGalleryBitmaps(bitmaps: List<Bitmap>, documentType: DocumentType) {
        // One Mat is reused for all bitmaps; bitmapToMat refills it on each pass.
        val mat = Mat()
        var result = Pair(false, 0.0f)
        val documentsName: MutableList<String> = mutableListOf()

        for (bitmap in bitmaps) {
            // The copy gives bitmapToMat a 32-bit ARGB bitmap whatever the source's config.
            val bitmap32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            Utils.bitmapToMat(bitmap32, mat)

            // Only non-wide bitmaps are auto-cropped; wide ones are saved as they are.
            if (TortavikLensHelper.settings.autoCropGalleryIsOn && !isWide(bitmap)) {
                ExportLogsHelper.appendLog("autoCropGalleryIsOn true", listener.context)
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
                changeMode(modeForDocumentType(documentType))
                when (currentMode) {
                    ProcessorMode.DocumentDetectorMode -> {
                        cropDocuments(mat, true)
                    }
                    ProcessorMode.CardDetectorMode -> {
                        cropCard(mat)
                    }
                    ProcessorMode.StitchingMode -> {
                        cropDocuments(mat, true)
                    }
                    ProcessorMode.CheckDetectorMode -> {
                        cropCheck(mat, true)
                    }
                    ProcessorMode.W2DetectorMode -> {
                        cropDocuments(mat, true)
                    }
                    ProcessorMode.W9DetectorMode -> {
                        cropDocuments(mat, true)
                    }
                    ProcessorMode.OCRDetectorMode -> {
                        val ocrWidth = TortavikLensHelper.settings.ocrViewWidth ?: 80
                        val ocrHeight = TortavikLensHelper.settings.ocrViewHeight ?: 10
                        ocrDetector?.processImage(mat, ocrWidth, ocrHeight)
                    }
                    ProcessorMode.BarcodesDetectorMode -> {
                        cropBarcodes(mat, bitmap32, bitmap32.width, bitmap32.height)
                    }
                    ProcessorMode.BankStatementsMode -> {
                        cropDocuments(mat, true)
                    }
                    else -> {
                        cropDocuments(mat, true)
                    }
                }
                // continue keeps the cropped picture out of documentsName, since its result has
                // already been reported.
                continue
            }

            // Saved pictures are stored portrait, so landscape ones turn clockwise.
            if (mat.cols() > mat.rows()) {
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
            }
            result = documentDetector?.isBlurred(mat) ?: Pair(false, 0.0f)

            val name = SaveMatTask(listener.context, mat).doInBackground()
            documentsName.add(name)
            // Zero sizes and no corners: imported pictures carry no source geometry.
            saveDocumentMeta(listener.context, Size(0.0, 0.0), Size(0.0, 0.0), ArrayList())
        }

        // Skipped when every bitmap was auto-cropped, so no empty result is posted.
        if (documentsName.size > 0) {
            postToMainThread { listener.onImageProcessingFinish(documentsName, result, false, true, false) }
        }
        listener.setImageProcessorBusy(false)
    }

    /**
     * Single picture for message 22, following the same rules as processGalleryBitmaps but with
     * the browser auto-crop setting.
     */
    private fun processBrowserBitmap(bitmap: Bitmap, documentType: DocumentType) {
        val mat = Mat()
        val bitmap32 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        Utils.bitmapToMat(bitmap32, mat)

        if (TortavikLensHelper.settings.autoCropBrowserIsOn && !isWide(bitmap)) {
            ExportLogsHelper.appendLog("autoCropGalleryIsOn true", listener.context)
            Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
            changeMode(modeForDocumentType(documentType))
            when (currentMode) {
                ProcessorMode.DocumentDetectorMode -> {
                    cropDocuments(mat, true)
                }
                ProcessorMode.CardDetectorMode -> {
                    cropCard(mat)
                }
                ProcessorMode.StitchingMode -> {
                    cropDocuments(mat, true)
                }
                ProcessorMode.CheckDetectorMode -> {
                    cropCheck(mat, true)
                }
                ProcessorMode.W2DetectorMode -> {
                    cropDocuments(mat, true)
                }
                ProcessorMode.W9DetectorMode -> {
                    cropDocuments(mat, true)
                }
                ProcessorMode.OCRDetectorMode -> {
                    val ocrWidth = TortavikLensHelper.settings.ocrViewWidth ?: 80
                    val ocrHeight = TortavikLensHelper.settings.ocrViewHeight ?: 10
                    ocrDetector?.processImage(mat, ocrWidth, ocrHeight)
                }
                ProcessorMode.BarcodesDetectorMode -> {
                    cropBarcodes(mat, bitmap32, bitmap32.width, bitmap32.height)
                }
                ProcessorMode.BankStatementsMode -> {
                    cropDocuments(mat, true)
                }
                else -> {
                    cropDocuments(mat, true)
                }
            }
            listener.setImageProcessorBusy(false)
        } else {
            if (mat.cols() > mat.rows()) {
                Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
            }
            val result = documentDetector?.isBlurred(mat) ?: Pair(false, 0.0f)

            val nameFile = SaveMatTask(listener.context, mat).doInBackground()
            saveDocumentMeta(listener.context, Size(0.0, 0.0), Size(0.0, 0.0), ArrayList())
            postToMainThread { listener.onImageProcessingFinish(nameFile, result, false, true, false) }
            listener.setImageProcessorBusy(false)
        }
    }

    /**
     * ANY_DOCUMENT is the only type whose mode depends on a setting: card mode when
     * cameraProcessingMode is Card, document mode otherwise.
     */
    private fun modeForDocumentType(documentType: DocumentType): ProcessorMode = when (documentType) {
        DocumentType.RECEIPT,
        DocumentType.BILL,
        DocumentType.OTHER,
        DocumentType.LONG_RECEIPT -> ProcessorMode.DocumentDetectorMode
        DocumentType.CHECK -> ProcessorMode.CheckDetectorMode
        DocumentType.CODE -> ProcessorMode.OCRDetectorMode
        DocumentType.W2 -> ProcessorMode.W2DetectorMode
        DocumentType.W9 -> ProcessorMode.W9DetectorMode
        DocumentType.BARCODES -> ProcessorMode.BarcodesDetectorMode
        DocumentType.BANK_STATEMENTS -> ProcessorMode.BankStatementsMode
        DocumentType.CREDIT_CARD,
        DocumentType.BUSINESS_CARD,
        DocumentType.INSURANCE_CARD,
        DocumentType.PASSPORT,
        DocumentType.DRIVER_LICENSE,
        DocumentType.NUTRITION_FACTS,
        DocumentType.SHIPPING_LABEL -> ProcessorMode.CardDetectorMode
        DocumentType.ANY_DOCUMENT -> if (TortavikLensHelper.settings.cameraProcessingMode == TortavikLensSettings.CameraProcessingMode.Card) {
            ProcessorMode.CardDetectorMode
        } else {
            ProcessorMode.DocumentDetectorMode
        }
    }

    /**
     * Reply to the OCR notification: its ocr_uuid is used to upload the export logs under the CODE
     * document type. org.json's getString throws a JSONException if that key is missing.
     */
    override fun onSuccessNotifyServer(response: JSONObject) {
        LogHelper.d("ImageProcessor", "onSuccessNotifyServer ${response.toString(2)}")
        val context = listener.context
        val ocrUuid = response.getString("ocr_uuid")
        ExportLogsHelper.uploadLogs(context, ocrUuid, DocumentType.CODE.value) { }
    }

    /**
     * The message is not used; boxes are cleared and the busy flag released so the next frame can
     * be sent.
     */
    override fun onDocumentDetectorError(message: String) {
        resetDrawBox()
        listener.setImageProcessorBusy(false)
    }

    override fun onAutoCaptureProgress(progress: Float) {
        listener.onUpdateAutoCaptureProgress(progress)
    }

    override fun onStitchingError(message: String) {
        ExportLogsHelper.appendLog(message, listener.context)
        listener.setImageProcessorBusy(false)
    }

    /**
     * Document still picture for message 2, cropped according to the message's isAutoCropped flag.
     */
    private fun processDocumentPictureCrop(frame: Frame, isCrop: Boolean) {
        changeMode(ProcessorMode.DocumentDetectorMode)
        cropDocumentsFrame(frame, isCrop)
    }

    /**
     * Barcode still picture for message 21.
     */
    private fun processBarcodesFrameCrop(frame: Frame) {
        changeMode(ProcessorMode.BarcodesDetectorMode)
        cropBarcodeFrame(frame)
    }

    /**
     * Throws an Exception with no message, so the catch blocks log "null" as the message.
     */
    private fun checkNotDisabled() {
        if (isDisabled) throw Exception()
    }

    /**
     * Entry point for every message. It stores the params, restarts the current detector if the
     * auto-capture flag changed, routes on what, and flushes native logs. Any exception, including
     * a failed cast of obj, is reported as an error and clears the busy flag.
     */
    override fun handleMessage(msg: Message) {
        try {
            params = msg.obj as ImageProcessorParams
            // Logs the size of the first frame. Without a frame, as in the gallery, browser and
            // stitching-control messages, only the flag is stored, and the live detector keeps its
            // old auto-capture setting.
            params.frame?.let {
                logFrameResolution(it)
                // Detector settings capture autoCaptureOn when built, so a change closes the
                // current detector and rebuilds it for the same mode with the new value.
                if (autoCaptureOn != params.isAutoCapture) {
                    autoCaptureOn = params.isAutoCapture
                    releaseDetectors()
                    currentMode?.let { mode -> startDetector(mode, params.frame) }
                }
            } ?: run { autoCaptureOn = params.isAutoCapture }

            // Codes that are not listed, such as 6, do nothing except flush the logs.
            when (msg.what) {
                1 -> { params.frame?.let { processDocumentFrame(it) } }
                2 -> { params.frame?.let { processDocumentPictureCrop(it, params.isAutoCropped) } }
                3 -> { params.images?.let { processGalleryBitmaps(it, params.documentType) } }
                4 -> { params.frame?.let { processCardCaptureFrame(it) } }
                5 -> { params.frame?.let { processCardFrameCrop(it) } }
                7 -> { params.frame?.let { processStitchingFrame(it) } }
                8 -> { params.frame?.let { stitchFrame(it) } }
                9 -> { logStitchStart() }
                10 -> { finishStitching() }
                11 -> { params.frame?.let { processCheckFrame(it) } }
                12 -> { params.frame?.let { processCheckFrameCrop(it, params.isAutoCropped) } }
                13 -> { params.frame?.let { processOcrFrame(it) } }
                14 -> { params.frame?.let { processOcrFrameCrop(it) } }
                15 -> { params.frame?.let { processW2Frame(it) } }
                16 -> { params.frame?.let { processW2Picture(it) } }
                17 -> { params.frame?.let { processW9Frame(it) } }
                18 -> { params.frame?.let { processW9Picture(it) } }
                19 -> { params.frame?.let { processCardFrame(it) } }
                20 -> { params.frame?.let { processBarcodesFrame(it) } }
                21 -> { params.frame?.let { processBarcodesFrameCrop(it) } }
                22 -> { params.bitmap?.let { processBrowserBitmap(it, params.documentType) } }
                23 -> { params.frame?.let { processBankStatementsFrame(it) } }
                24 -> { params.frame?.let { processBankStatementsFrameCrop(it) } }
            }
            // Native log lines gathered while this message was handled are copied into the export
            // log.
            flushLogs()
        } catch (e: Exception) {
            LogHelper.e("ImageProcessor", "Error during handleMessage: ${e.message}")
            postToMainThread { listener.onImageProcessingError() }
            listener.setImageProcessorBusy(false)
        }
    }

    /**
     * Copies the native log buffer into the export log, then clears it so the next flush does not
     * repeat those lines.
     */
    private fun flushLogs() {
        if (ExportLogsCpp.getLogsCpp().isNotEmpty()) {
            ExportLogsHelper.appendLog(ExportLogsCpp.getLogsCpp())
            ExportLogsCpp.cleanLogs()
        }
    }

    /**
     * A new Handler on the main looper for each call; posts go to one queue, so blocks run on the
     * main thread in the order they were posted.
     */
    private fun postToMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

}
