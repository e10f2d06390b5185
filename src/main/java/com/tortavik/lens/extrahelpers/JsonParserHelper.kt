/*
 * Turns OpenCV points and sizes into org.json values; parseDocumentMeta nests parseSize twice and
 * parseCoords once in one object and returns it as text.
 */
package com.tortavik.lens.extrahelpers

import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Point
import org.opencv.core.Size

/**
 * parseDocumentMeta writes a null corners list as an empty "corners" array, so that key is always
 * present.
 */
object JsonParserHelper {
    /** [{"x":..,"y":..}, ...] */
    fun parseCoords(points: ArrayList<Point>): JSONArray =
        JSONArray(points.map { JSONObject().put("x", it.x).put("y", it.y) })

    /** {"width":..,"height":..} */
    fun parseSize(size: Size): JSONObject = JSONObject().put("width", size.width).put("height", size.height)

    /** The picture's size, the document's size within it and the document's corners, as JSON text. */
    fun parseDocumentMeta(originalWidth: Int, originalHeight: Int, documentWidth: Int, documentHeight: Int,
                          corners: ArrayList<Point>?): String =
        JSONObject()
            .put("original_size", parseSize(Size(originalWidth.toDouble(), originalHeight.toDouble())))
            .put("document_size", parseSize(Size(documentWidth.toDouble(), documentHeight.toDouble())))
            .put("corners", parseCoords(corners ?: ArrayList()))
            .toString()
}
