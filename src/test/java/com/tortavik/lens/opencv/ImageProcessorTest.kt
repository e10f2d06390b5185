/*
 * Draws pictures with OpenCV, mostly a light sheet with dark bars on a dark table, and posts them
 * to an ImageProcessor as Messages, each test choosing the what code and ImageProcessorParams. The
 * processor runs on the main looper, and send idles that looper so the message and anything it
 * posts have run before the test checks. Recorder is the processor's listener and keeps finishes,
 * progress values, auto-capture and error counts, the busy flag and the OCR JSON. The tests read
 * the saved files back through FilesHelper and check their size, proportions and brightness at
 * chosen points.
 */
package com.tortavik.lens.opencv

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tortavik.lens.cpp.BitmapGPUHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.DocumentType
import java.io.File
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.Frame
import com.tortavik.lens.helpers.ImageProcessorListener
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.Preferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LensServer
import kotlin.random.Random

/** ImageProcessor driven with the messages its screens send, on pictures drawn here. */
@RunWith(RobolectricTestRunner::class)
class ImageProcessorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Keeps what each finish callback delivered, minus isRotation, which no test checks.
     */
    private class Finish(val paths: List<String>, val blur: Pair<Boolean, Float>, val hasGlare: Boolean, val hasFilter: Boolean)

    private inner class Recorder : ImageProcessorListener {
        val finishes = mutableListOf<Finish>()
        val progress = mutableListOf<Float>()
        var autoCaptures = 0
        var errors = 0
        // Null until the processor reports; the tests expect false, meaning the processor released
        // itself when done.
        var busy: Boolean? = null
        var ocr: JSONObject? = null
        // One box per Recorder, handed out by every getBox call, so drawnBoxes gathers every box
        // drawn during a test.
        private val box = BoxCanvasView(appContext)
        override fun getContext(): Context = appContext
        override fun getActivity(): Activity = hostActivity
        override fun getBox() = box
        override fun onRefreshBoxView() {}
        override fun onImageProcessingError() { errors++ }
        // Single-file finishes are forwarded to the list form, so finishes has one shape and
        // paths.single() works for both.
        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) =
            onImageProcessingFinish(listOf(filePath), isBlurred, hasGlare, isRotation, hasFilter)
        override fun onImageProcessingFinish(filePaths: List<String>, isBlurred: Pair<Boolean, Float>, hasGlare: Boolean, isRotation: Boolean, hasFilter: Boolean) {
            finishes.add(Finish(filePaths, isBlurred, hasGlare, hasFilter))
        }
        override fun setImageProcessorBusy(value: Boolean) { busy = value }
        override fun onAutoCapture() { autoCaptures++ }
        override fun onUpdateAutoCaptureProgress(progress: Float) { this.progress.add(progress) }
        override fun onCaptureDone(json: JSONObject) { ocr = json }
    }

    private val appContext: Context = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity through its lifecycle to resumed before the listener hands it out.
     */
    private val hostActivity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var listener: Recorder
    private lateinit var processor: ImageProcessor

    @Before
    fun setUp() {
        // Settings are replaced in every test, so the ocrRegex set by the OCR test does not carry
        // over to the others.
        TortavikLensHelper.settings = TortavikLensSettings()
        listener = Recorder()
        // Running on the main looper lets send drive the processor by idling that looper.
        processor = ImageProcessor(Looper.getMainLooper(), listener)
    }

    private fun send(what: Int, params: ImageProcessorParams) {
        // obtainMessage places params in the message's obj, where the processor finds the frame or
        // bitmaps.
        processor.sendMessage(processor.obtainMessage(what, params))
        // Idling runs every queued task, including ones posted while it runs; work on other
        // threads is not waited for, which is why the OCR test polls the server.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Pictures: a light sheet with some print on a dark table, as RGBA Mats.
    private fun table(width: Int, height: Int) = Mat(height, width, CvType.CV_8UC4, Scalar(45.0, 40.0, 35.0, 255.0))

    /**
     * Fills the corners with a grey shade, then draws dark bars inside the sheet; for page on 600
     * x 800, left = 100 + 30 = 130, right = 500 - 30 = 470, and bars run from y = 160 while y <
     * 680 - 30 = 650.
     */
    private fun sheet(picture: Mat, corners: Array<Point>, shade: Double = 215.0): Mat {
        Imgproc.fillConvexPoly(picture, MatOfPoint(*corners), Scalar(shade, shade, shade, 255.0))
        // Among corners in the left half the largest x is taken, so the print starts inside the
        // sheet's most inward left edge; the other three bounds work the same way.
        val left = corners.maxOf { if (it.x < picture.cols() / 2) it.x else 0.0 } + 30
        val right = corners.minOf { if (it.x > picture.cols() / 2) it.x else picture.cols().toDouble() } - 30
        var y = corners.maxOf { if (it.y < picture.rows() / 2) it.y else 0.0 } + 40
        while (y < corners.minOf { if (it.y > picture.rows() / 2) it.y else picture.rows().toDouble() } - 30) {
            // Bar length varies with y: at y = 160, 160 % 7 = 6 gives 0.5 + 6/14 ≈ 0.93 of the
            // 340-pixel span, about 316 pixels.
            Imgproc.line(picture, Point(left, y), Point(left + (right - left) * (0.5 + (y % 7) / 14), y), Scalar(30.0, 30.0, 30.0, 255.0), 3)
            y += 25
        }
        return picture
    }

    private fun jpeg(rgba: Mat): ByteArray {
        val bgr = Mat()
        // imencode expects BGR order, so the RGBA Mat is converted first; otherwise red and blue
        // would swap in the JPEG.
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR)
        return MatOfByte().also { Imgcodecs.imencode(".jpg", bgr, it) }.toArray()
    }

    private fun bitmap(rgba: Mat): Bitmap =
        Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(rgba, it) }

    /** The camera's preview bytes (NV21), made by the program's own encoder. */
    private fun nv21(rgba: Mat) = BitmapGPUHelper.bitmapToByteArrayYUV(bitmap(rgba))

    private fun saved(name: String): Bitmap =
        FilesHelper.getFileByName(appContext, name).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * The lowest byte of the ARGB pixel is blue, which equals the grey level on these grey
     * pictures.
     */
    private fun brightness(picture: Bitmap, x: Int, y: Int) = picture.getPixel(x, y) and 0xff

    /**
     * A slightly skewed quadrilateral, about 440 wide (80 to 520) and 600 high (100 to 700).
     */
    private val page = arrayOf(Point(100.0, 120.0), Point(500.0, 100.0), Point(520.0, 700.0), Point(80.0, 680.0))

    private fun assertPageCrop(finish: Finish) {
        assertTrue("a document was found", finish.hasFilter)
        assertFalse(finish.hasGlare)
        val crop = saved(finish.paths.single())
        // The sheet is about 440 x 600 (cleanBorder trims 2 % a side), upright, and all paper to its edges.
        assertEquals(422.0, crop.width.toDouble(), 422 * 0.06)
        assertEquals(576.0, crop.height.toDouble(), 576 * 0.06)
        // Samples 3 pixels in from each corner: the sheet is shaded 215 and the table about 40, so
        // above 150 means the crop holds no table.
        for ((x, y) in listOf(3 to 3, crop.width - 4 to 3, 3 to crop.height - 4, crop.width - 4 to crop.height - 4)) {
            assertTrue("paper at $x,$y", brightness(crop, x, y) > 150)
        }
    }

    @Test
    fun captureStillIsCroppedToTheSheet() {
        // A full JPEG still of 600 x 800, sent as message 2.
        send(2, ImageProcessorParams(frame = Frame(jpeg(sheet(table(600, 800), page)), 600, 800)))
        assertPageCrop(listener.finishes.single())
        assertFalse(listener.finishes.single().blur.first)
        assertEquals(false, listener.busy)
    }

    @Test
    fun previewFramesDrawTheSheetsCorners() {
        val corners = arrayOf(Point(120.0, 60.0), Point(560.0, 80.0), Point(540.0, 420.0), Point(100.0, 400.0))
        val frame = Frame(nv21(sheet(table(640, 480), corners)), 640, 480)
        // The first corners after install go to the GPU self-test; the next ones are drawn.
        repeat(2) { send(1, ImageProcessorParams(frame = frame)) }
        // The first preview's corners go to the self-test, so the second preview draws the single
        // box.
        val box = listener.box.drawnBoxes.single()
        corners.forEachIndexed { i, corner ->
            assertEquals(corner.x, box[2 * i].toDouble(), 8.0)
            assertEquals(corner.y, box[2 * i + 1].toDouble(), 8.0)
        }
    }

    @Test
    fun autoCaptureFiresOnlyAfterSteadyFrames() {
        // The sheet moves 40 pixels right per frame, from x 60 to 330 at i = 0 up to 260 to 530 at
        // i = 5, so no two frames agree.
        val moving = (0 until 6).map { i ->
            val shift = 40.0 * i
            Frame(nv21(sheet(table(640, 480), arrayOf(Point(60 + shift, 60.0), Point(330 + shift, 70.0), Point(320 + shift, 420.0), Point(50 + shift, 410.0)))), 640, 480)
        }
        moving.forEach { send(1, ImageProcessorParams(frame = it, isAutoCapture = true)) }
        // Moving frames must not trigger an auto capture.
        assertEquals(0, listener.autoCaptures)

        // Reusing the first frame means a jump of 200 pixels back from the last moving frame, then
        // six identical frames.
        val steady = moving[0]
        repeat(6) { send(1, ImageProcessorParams(frame = steady, isAutoCapture = true)) }
        // Six steady frames give exactly one auto capture, and the progress reported along the way
        // reached 1.
        assertEquals(1, listener.autoCaptures)
        assertTrue(listener.progress.contains(1f))
    }

    @Test
    fun galleryImagesAreCroppedOrSavedUpright() {
        // Mat takes rows first, so this is 300 wide and 500 high, mid grey with no sheet in it.
        val noDocument = Mat(500, 300, CvType.CV_8UC4, Scalar(90.0, 90.0, 90.0, 255.0))
        Imgproc.circle(noDocument, Point(150.0, 90.0), 60, Scalar(200.0, 200.0, 200.0, 255.0), -1)
        // Message 3 carries the two Bitmaps directly; no file path or image view is given.
        send(3, ImageProcessorParams(filePath = null, imageView = null,
            images = listOf(bitmap(sheet(table(600, 800), page)), bitmap(noDocument))))

        // One finish per picture, in the order they were given.
        assertEquals(2, listener.finishes.size)
        assertPageCrop(listener.finishes[0])
        val whole = listener.finishes[1]
        assertFalse(whole.hasFilter)
        // Saved as it was picked: portrait, its light disc at the top.
        val picture = saved(whole.paths.single())
        assertEquals(300, picture.width)
        assertEquals(500, picture.height)
        // A disc centre still above 150 shows the picture was not turned; turned, the point would
        // fall on the 90 grey background.
        assertTrue(brightness(picture, 150, 90) > 150)
        assertEquals(false, listener.busy)
    }

    @Test
    fun browserImageIsCroppedAndProcessorFreed() {
        // Message 22 carries a Bitmap and a document type instead of a frame.
        send(22, ImageProcessorParams(bitmap = bitmap(sheet(table(600, 800), page)), documentType = DocumentType.BILL))
        assertPageCrop(listener.finishes.single())
        assertEquals(false, listener.busy)
    }

    private fun card(glare: Boolean): ByteArray {
        val picture = table(720, 960)
        // A 560 x 353 card (80 to 640 by 300 to 653), so 560 / 353 ≈ 1.586.
        val corners = arrayOf(Point(80.0, 300.0), Point(640.0, 300.0), Point(640.0, 653.0), Point(80.0, 653.0))
        sheet(picture, corners, 180.0)
        // A white disc of 255 at the card's middle, brighter than the card's 180.
        if (glare) Imgproc.circle(picture, Point(400.0, 470.0), 50, Scalar(255.0, 255.0, 255.0, 255.0), -1)
        return jpeg(picture)
    }

    @Test
    fun cardStillIsCroppedWideWithItsGlareFlag() {
        // Glare comes first, so the destructuring below relies on finishes keeping this order.
        send(5, ImageProcessorParams(frame = Frame(card(glare = true), 720, 960), documentType = DocumentType.CREDIT_CARD))
        send(5, ImageProcessorParams(frame = Frame(card(glare = false), 720, 960), documentType = DocumentType.CREDIT_CARD))

        val (withGlare, without) = listener.finishes
        assertTrue(withGlare.hasGlare)
        assertFalse(without.hasGlare)
        val crop = saved(without.paths.single())
        // The clean card's crop keeps the card's wide proportion within 0.1.
        assertEquals(1.586, crop.width.toDouble() / crop.height, 0.1)
    }

    @Test
    fun checkStillIsCroppedWideAndAPageIsNoCheck() {
        // An upright check 280 wide and 620 high.
        val check = arrayOf(Point(220.0, 100.0), Point(500.0, 100.0), Point(500.0, 720.0), Point(220.0, 720.0))
        send(12, ImageProcessorParams(frame = Frame(jpeg(sheet(table(720, 960), check, 200.0)), 720, 960), documentType = DocumentType.CHECK))
        send(12, ImageProcessorParams(frame = Frame(jpeg(sheet(table(600, 800), page)), 600, 800), documentType = DocumentType.CHECK))

        val (found, wholePage) = listener.finishes
        assertTrue(found.hasFilter)
        val crop = saved(found.paths.single())
        // 620 / 280 ≈ 2.21: the crop lies with its long side across.
        assertEquals(620.0 / 280, crop.width.toDouble() / crop.height, 0.15)
        // A sheet of A4's proportions is not taken for a check: saved whole.
        assertFalse(wholePage.hasFilter)
    }

    @Test
    fun receiptFramesAreStitchedIntoOneLongImage() {
        val receipt = Mat(1000, 360, CvType.CV_8UC4, Scalar(225.0, 225.0, 225.0, 255.0))
        // A fixed seed gives the same bars on every run, so the stitching result is repeatable.
        val random = Random(7)
        // A bar every 18 rows, 9 rows high, starting at x 10 to 119 and 60 to 219 long, so each
        // row band differs and the overlap can be matched.
        for (y in 10 until 990 step 18) {
            val x = random.nextInt(10, 120)
            Imgproc.rectangle(receipt, Point(x.toDouble(), y.toDouble()), Point(x + random.nextInt(60, 220).toDouble(), y + 9.0),
                Scalar(40.0, 40.0, 40.0, 255.0), -1)
        }
        // The frames cover rows 0 to 599 and 400 to 999, sharing 200 rows; Rect takes x, y, width,
        // height.
        val first = Frame(nv21(receipt.submat(Rect(0, 0, 360, 600))), 360, 600, stitchPreviewWidth = 180)
        val second = Frame(nv21(receipt.submat(Rect(0, 400, 360, 600))), 360, 600, stitchPreviewWidth = 180)
        // Message 7 with the first frame, message 8 with each frame in turn, then message 10 with
        // empty params.
        send(7, ImageProcessorParams(frame = first))
        send(8, ImageProcessorParams(frame = first))
        send(8, ImageProcessorParams(frame = second))
        send(10, ImageProcessorParams())

        val stitched = saved(listener.finishes.single().paths.single())
        assertEquals(360, stitched.width)
        // 600 + 600 - 200 = 1000: the shared rows appear once, within 4 rows.
        assertEquals(1000.0, stitched.height.toDouble(), 4.0)
        assertEquals(2, Preferences(appContext).stitchedFramesCount)
    }

    @Test
    fun barcodeStillIsCutOutAndRead() {
        val picture = Mat(800, 600, CvType.CV_8UC4, Scalar(255.0, 255.0, 255.0, 255.0))
        val code = QRCodeWriter().encode("LENS-1234", BarcodeFormat.QR_CODE, 240, 240)
        for (y in 0 until code.height) for (x in 0 until code.width) {
            // Modules are painted black with alpha 255 (byte -1), putting the 240-pixel code at
            // columns 180 to 419 and rows 280 to 519; BitMatrix reads x then y.
            if (code[x, y]) picture.put(280 + y, 180 + x, byteArrayOf(0, 0, 0, -1))
        }
        send(21, ImageProcessorParams(frame = Frame(jpeg(picture), 600, 800), documentType = DocumentType.BARCODES))

        val cut = saved(listener.finishes.single().paths.single())
        // Point 20,20 is white in the source, so dark here means everything outside the code was
        // masked while the picture's coordinates were kept.
        assertTrue("outside the code is masked", brightness(cut, 20, 20) < 30)
        // The white ring of the top-left finder pattern (the code's modules are 8 pixels from 216, 316).
        assertTrue("the code is kept", brightness(cut, 228, 328) > 200)
        // The decoded format and text are written to the log file in filesDir.
        assertTrue(File(appContext.filesDir, "tortavik_lens_log.txt").readText().contains("QR_CODE: LENS-1234"))
    }

    @Test
    fun ocrStillReadsTheScanWindowAgainstTheRegexAndNotifiesTheServer() {
        val server = LensServer(0, tmp.newFolder("lens").toPath(), "key-1", "client-1").start()
        // The OCR result is sent to this server, so the credentials must match its key, client and
        // port.
        TortavikLensHelper.credentials = TortavikLensCredentials().apply {
            apiKey = "key-1"
            clientId = "client-1"
            url = "http://127.0.0.1:${server.port()}"
        }
        // Both printed strings match this regex, so only their position decides which one is read.
        TortavikLensHelper.settings.ocrRegex = "[A-Z]{2}[0-9]{4}"
        // A 720 x 1280 portrait still, sent as message 14 with the CODE type.
        val picture = Mat(1280, 720, CvType.CV_8UC4, Scalar(235.0, 235.0, 235.0, 255.0))
        Imgproc.putText(picture, "AB1234", Point(210.0, 660.0), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, Scalar(20.0, 20.0, 20.0, 255.0), 4)
        // Print outside the window is not read.
        Imgproc.putText(picture, "ZZ9999", Point(210.0, 200.0), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, Scalar(20.0, 20.0, 20.0, 255.0), 4)
        try {
            send(14, ImageProcessorParams(frame = Frame(jpeg(picture), 720, 1280), documentType = DocumentType.CODE))

            assertEquals("AB1234", listener.ocr!!.getString("text"))
            // The callback's JSON is also stored in preferences as the last OCR result.
            assertEquals(listener.ocr.toString(), Preferences(appContext).lastOCRJson)
            // The server keeps the result, and the log then comes under the id it answered.
            val folder = server.folder().toFile()
            // Polls for up to 10 seconds, idling the main looper each round so callbacks posted
            // from the upload can run on it.
            val deadline = System.currentTimeMillis() + 10_000
            while (File(folder, "logs").list().isNullOrEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The single file in the ocr folder is named by the id the server answered.
            val id = File(folder, "ocr").list()!!.single().removeSuffix(".json")
            assertTrue(File(folder, "logs/$id.txt").readText().contains("AB1234"))
        } finally {
            // Stopped in finally, because this server is not covered by an @After.
            server.stop()
        }
    }
}
