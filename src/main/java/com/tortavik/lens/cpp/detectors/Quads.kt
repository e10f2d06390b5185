package com.tortavik.lens.cpp.detectors

import com.tortavik.lens.cpp.MatCornersHelper
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** A quadrilateral found in a picture: corners TL, TR, BR, BL, and how well the outline fills it (0..1). */
class Quad(val corners: Array<Point>, val score: Double) {
    val area: Double get() = Imgproc.contourArea(MatOfPoint2f(*corners))
    val width: Double get() = max(dist(corners[0], corners[1]), dist(corners[3], corners[2]))
    val height: Double get() = max(dist(corners[0], corners[3]), dist(corners[1], corners[2]))

    /** Long side over short side. */
    val ratio: Double get() = max(width, height) / max(1.0, min(width, height))
}

internal fun dist(a: Point, b: Point) = hypot(a.x - b.x, a.y - b.y)

/** The OpenCV work the detectors share: frames to Mats, finding document outlines, cutting them out. */
internal object Quads {
    private const val WORK_SIZE = 512.0

    /** The luminance of an NV21 frame: its first width x height bytes. */
    fun nv21ToGray(data: ByteArray, width: Int, height: Int): Mat =
        Mat(height, width, CvType.CV_8UC1).apply { put(0, 0, data, 0, width * height) }

    fun nv21ToRgba(data: ByteArray, width: Int, height: Int): Mat {
        val yuv = Mat(height + height / 2, width, CvType.CV_8UC1)
        yuv.put(0, 0, data, 0, width * (height + height / 2))
        return Mat().also { Imgproc.cvtColor(yuv, it, Imgproc.COLOR_YUV2RGBA_NV21) }
    }

    fun toGray(mat: Mat): Mat = Mat().also {
        when (mat.channels()) {
            4 -> Imgproc.cvtColor(mat, it, Imgproc.COLOR_RGBA2GRAY)
            3 -> Imgproc.cvtColor(mat, it, Imgproc.COLOR_RGB2GRAY)
            else -> mat.copyTo(it)
        }
    }

    /**
     * Up to [maxCount] outlines, biggest first: convex four-cornered contours (or near-rectangular
     * blobs) of at least [minAreaRatio] of the picture, from both an Otsu mask and Canny edges; a
     * candidate whose centre lies inside a bigger one is dropped. [aspect] limits long/short side.
     */
    fun find(gray: Mat, aspect: ClosedFloatingPointRange<Double>?, maxCount: Int, minAreaRatio: Double = 0.05): List<Quad> {
        val scale = min(1.0, WORK_SIZE / max(gray.cols(), gray.rows()))
        val small = Mat()
        Imgproc.resize(gray, small, Size(), scale, scale, Imgproc.INTER_AREA)
        Imgproc.GaussianBlur(small, small, Size(5.0, 5.0), 0.0)
        val otsu = Mat()
        Imgproc.threshold(small, otsu, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
        val edges = Mat()
        Imgproc.Canny(small, edges, 50.0, 150.0)
        Imgproc.dilate(edges, edges, Mat.ones(3, 3, CvType.CV_8U))
        val imageArea = small.total().toDouble()
        val found = mutableListOf<Quad>()
        for (mask in listOf(otsu, edges)) {
            val contours = ArrayList<MatOfPoint>()
            Imgproc.findContours(mask, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            for (contour in contours) {
                val area = Imgproc.contourArea(contour)
                if (area < minAreaRatio * imageArea || area > 0.97 * imageArea) continue
                val curve = MatOfPoint2f(*contour.toArray())
                val approx = MatOfPoint2f()
                Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
                val points = if (approx.total() == 4L && Imgproc.isContourConvex(MatOfPoint(*approx.toArray()))) {
                    approx.toArray()
                } else {
                    val box = Imgproc.minAreaRect(curve)
                    if (area / box.size.area() < 0.9) continue
                    Array(4) { Point() }.also { box.points(it) }
                }
                val sorted = MatCornersHelper.sortPoints(points).requireNoNulls()
                val quadArea = Imgproc.contourArea(MatOfPoint2f(*sorted))
                val quad = Quad(sorted.map { Point(it.x / scale, it.y / scale) }.toTypedArray(),
                    min(area, quadArea) / max(area, quadArea))
                if (aspect == null || quad.ratio in aspect) found.add(quad)
            }
        }
        val result = mutableListOf<Quad>()
        for (quad in found.sortedByDescending { it.area }) {
            val centre = Point(quad.corners.sumOf { it.x } / 4, quad.corners.sumOf { it.y } / 4)
            if (result.none { Imgproc.pointPolygonTest(MatOfPoint2f(*it.corners), centre, false) >= 0 }) result.add(quad)
            if (result.size == maxCount) break
        }
        return result
    }

    /** The quad cut out of [src]: straightened by a perspective warp, or its bounding box when [straighten] is off. */
    fun cut(src: Mat, quad: Quad, straighten: Boolean = true): Mat {
        val out = Mat()
        if (!straighten) {
            val box = Imgproc.boundingRect(MatOfPoint(*quad.corners))
            src.submat(clip(box, src.cols(), src.rows())).copyTo(out)
            return out
        }
        val w = max(1.0, quad.width)
        val h = max(1.0, quad.height)
        val target = MatOfPoint2f(Point(0.0, 0.0), Point(w - 1, 0.0), Point(w - 1, h - 1), Point(0.0, h - 1))
        val transform = Imgproc.getPerspectiveTransform(MatOfPoint2f(*quad.corners), target)
        Imgproc.warpPerspective(src, out, transform, Size(w, h))
        return out
    }

    /** The part of [box] inside a width x height picture. */
    fun clip(box: Rect, width: Int, height: Int): Rect {
        val x = box.x.coerceIn(0, width)
        val y = box.y.coerceIn(0, height)
        return Rect(x, y, (box.x + box.width).coerceIn(x, width) - x, (box.y + box.height).coerceIn(y, height) - y)
    }

    /** The corners Mat the listeners get: 4 points (CV_32FC2) per quad. */
    fun toMat(quads: List<Quad>): Mat {
        if (quads.isEmpty()) return Mat()
        return MatOfPoint2f(*quads.flatMap { it.corners.toList() }.toTypedArray())
    }

    /** Variance of the Laplacian at working size: low means few sharp edges. */
    fun sharpness(mat: Mat): Double {
        val gray = toGray(mat)
        val scale = min(1.0, WORK_SIZE / max(gray.cols(), gray.rows()))
        Imgproc.resize(gray, gray, Size(), scale, scale, Imgproc.INTER_AREA)
        val laplacian = Mat()
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
        val mean = MatOfDouble()
        val deviation = MatOfDouble()
        Core.meanStdDev(laplacian, mean, deviation)
        return deviation.get(0, 0)[0].let { it * it }
    }
}
