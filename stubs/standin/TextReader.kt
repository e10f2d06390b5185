// Stand-in for an OCR engine (the device's text-recognition models are not here, and no OCR package loads on both
// Arm and x86 under Robolectric from the registries this build uses): reads one line of printed capital letters and
// digits by cutting the line into glyphs and matching each against OpenCV's own Hershey font.
package standin

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object TextReader {
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val GLYPH = Size(20.0, 30.0)
    private val templates: List<Pair<Char, Mat>> by lazy {
        CHARS.map { c ->
            val canvas = Mat.zeros(80, 80, CvType.CV_8UC1)
            Imgproc.putText(canvas, c.toString(), Point(10.0, 65.0), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, Scalar(255.0), 4)
            c to normalize(canvas.submat(Imgproc.boundingRect(canvas)))
        }
    }

    /** The text read in a gray picture of dark print on a light ground, and the mean glyph match (0..1). */
    fun read(gray: Mat): Pair<String, Double> {
        val ink = Mat()
        Imgproc.threshold(gray, ink, 0.0, 255.0, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU)
        // A picture with no print at all is mostly "ink" after Otsu; nothing to read.
        if (Core.countNonZero(ink) > ink.total() / 2) return "" to 0.0
        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(ink.clone(), contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val boxes = contours.map { Imgproc.boundingRect(it) }
        val tallest = boxes.maxOfOrNull { it.height } ?: return "" to 0.0
        val glyphs = boxes.filter { it.height >= tallest * 0.5 && it.width >= 2 }.sortedBy { it.x }
        val text = StringBuilder()
        var total = 0.0
        glyphs.forEachIndexed { i, box ->
            if (i > 0 && box.x - (glyphs[i - 1].x + glyphs[i - 1].width) > tallest * 0.45) text.append(' ')
            val (c, score) = best(normalize(ink.submat(box)))
            text.append(c)
            total += score
        }
        return text.toString() to if (glyphs.isEmpty()) 0.0 else total / glyphs.size
    }

    private fun best(glyph: Mat): Pair<Char, Double> = templates.map { (c, template) ->
        val result = Mat()
        Imgproc.matchTemplate(glyph, template, result, Imgproc.TM_CCOEFF_NORMED)
        c to result.get(0, 0)[0]
    }.maxBy { it.second }

    private fun normalize(glyph: Mat): Mat = Mat().also {
        Imgproc.resize(glyph, it, GLYPH, 0.0, 0.0, Imgproc.INTER_AREA)
        it.convertTo(it, CvType.CV_32F)
    }
}
