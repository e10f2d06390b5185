/*
 * Holds the Lens options as mutable fields and fills them from a JSON object in one pass of
 * initWithJsonObject, which changes this instance in place and returns it for chaining. Keys
 * supplies both spellings of each JSON name, and named picks whichever one is present. Plain
 * booleans, numbers and strings go through the JsonExt helpers first. The four enum-valued keys
 * are read afterwards through named and enumOf. Fields are set one by one, so if an enum value
 * throws a JSONException, every plain field already read keeps its new value.
 */
package com.tortavik.lens.helpers

import com.tortavik.lens.helpers.extensions.doIfHasBoolean
import com.tortavik.lens.helpers.extensions.doIfHasDouble
import com.tortavik.lens.helpers.extensions.doIfHasInt
import com.tortavik.lens.helpers.extensions.doIfHasString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lens configuration, read through TortavikLensHelper.settings. Every field has a default, so an
 * app only sends the keys it wants to change.
 */
class TortavikLensSettings {
    // Capture screen
    var autoCaptureIsOn = true
    var autoCaptureOtherIsOn = false
    var galleryIsOn = true
    var galleryOtherIsOn = false
    var galleryIcon = true
    var browseIsOn = false
    var browseOtherIsOn = false
    var showBrowserButton = false
    var moreMenuIsOn = true
    var moreSettingsMenuIsOn = false
    var closeCameraOnSubmit = true
    var showDocumentTypes = true
    /**
     * Stays null until the JSON gives documentTypes. An empty JSON array gives an empty list
     * rather than null, and a single value gives a list of one.
     */
    var documentTypes: ArrayList<DocumentType>? = null
    var defaultSelectedDocumentType: DocumentType? = null
    var switchCameraIsOn = false
    var zoomIsOn = true
    /**
     * Nullable, so "not set" is told apart from false; it stays null unless the JSON holds a
     * boolean for showInfoButton.
     */
    var showInfoButton: Boolean? = null
    var showStitchCounterNumber = true
    var isReactNative = false
    var enableScreenshots = false
    var locationServicesIsOn = false
    var backupDocsToGallery = false

    // Pages and packages
    var stitchIsOn = false
    var stitchOtherIsOn = false
    var multiplePagesCaptureIsOn = false
    var multipleDocumentsIsOn = false
    var attachDocumentMode = false
    var receiptId: String? = null
    /**
     * Null unless the JSON carries an int for packageMaxScans.
     */
    var packageMaxScans: Int? = null
    var allowSubmitLowQualityDocsIsOn = false

    // Image processing
    var fraudDetectionIsOn = false
    var autoCaptureFrameConfidence = 0.8f
    var autoCaptureMarginRatio = 0.05f
    var autoRotateIsOn = true
    var cleanBorderIsOn = true
    var autoSkewCorrectionIsOn = true
    var dewarpingIsOn = false
    var softBinarizationIsOn = false
    var gpuIsOn = true
    var forceLandscapeImage = false
    var autoCropGalleryIsOn = true
    var autoCropBrowserIsOn = true
    /**
     * Set only through enumOf, so it holds a real constant; it stays Document unless the JSON
     * names Card.
     */
    var cameraProcessingMode = CameraProcessingMode.Document
    var creditCardMarginTop = 0f
    var creditCardMarginBottom = 0f
    var creditCardAutoCaptureMode = CreditCardAutoCaptureMode.FrontOnly
    var ocrRegex: String? = null
    var usesAlternativeOCRModel = false
    /**
     * The OCR view size stays null unless the JSON sets it.
     */
    var ocrViewWidth: Int? = null
    var ocrViewHeight: Int? = null
    var ocrViewCornerRadius: Double? = null

    // Theme
    var toolbarIconsColor: String? = null
    var toolbarIconsDarkColor: String? = null
    var buttonHeight = 48
    var buttonHorizontalPadding = 16
    var buttonTopPadding = 8
    var submitButtonCornerRadius = 8
    var buttonFontSize = 16

    // Set by the campaign screen.
    var ignoreRemoteSettings = false
    /**
     * None of these fields, nor ignoreRemoteSettings above, has a Keys entry, so
     * initWithJsonObject never sets them; they change only by direct assignment.
     */
    var saveLogsIsOn = false
    var autoSubmitDocumentOnCapture = false
    var barcodeExtractionIsOn = false
    var isWhatsappClientStarted = false

    /** Which detector ANY_DOCUMENT uses. */
    enum class CameraProcessingMode { Document, Card }

    /** Handed to the card detector by ordinal. */
    enum class CreditCardAutoCaptureMode { FrontOnly, FrontAndBack }

    /** JSON keys: [value] is camelCase, [snakeValue] the snake_case spelling. */
    enum class Keys(val value: String) {
        /**
         * A new setting needs an entry here and a line in initWithJsonObject. The constant's name
         * must be the snake_case spelling in capitals, because snakeValue is derived from it:
         * USES_ALTERNATIVE_OCR_MODEL accepts uses_alternative_ocr_model as well as
         * usesAlternativeOCRModel.
         */
        AUTO_CAPTURE_IS_ON("autoCaptureIsOn"), AUTO_CAPTURE_OTHER_IS_ON("autoCaptureOtherIsOn"),
        GALLERY_IS_ON("galleryIsOn"), GALLERY_OTHER_IS_ON("galleryOtherIsOn"), GALLERY_ICON("galleryIcon"),
        BROWSE_IS_ON("browseIsOn"), BROWSE_OTHER_IS_ON("browseOtherIsOn"), SHOW_BROWSER_BUTTON("showBrowserButton"),
        MORE_MENU_IS_ON("moreMenuIsOn"), MORE_SETTINGS_MENU_IS_ON("moreSettingsMenuIsOn"),
        CLOSE_CAMERA_ON_SUBMIT("closeCameraOnSubmit"), SHOW_DOCUMENT_TYPES("showDocumentTypes"),
        DOCUMENT_TYPES("documentTypes"), DEFAULT_SELECTED_DOCUMENT_TYPE("defaultSelectedDocumentType"),
        SWITCH_CAMERA_IS_ON("switchCameraIsOn"), ZOOM_IS_ON("zoomIsOn"), SHOW_INFO_BUTTON("showInfoButton"),
        SHOW_STITCH_COUNTER_NUMBER("showStitchCounterNumber"), IS_REACT_NATIVE("isReactNative"),
        ENABLE_SCREENSHOTS("enableScreenshots"), LOCATION_SERVICES_IS_ON("locationServicesIsOn"),
        BACKUP_DOCS_TO_GALLERY("backupDocsToGallery"), STITCH_IS_ON("stitchIsOn"), STITCH_OTHER_IS_ON("stitchOtherIsOn"),
        MULTIPLE_PAGES_CAPTURE_IS_ON("multiplePagesCaptureIsOn"), MULTIPLE_DOCUMENTS_IS_ON("multipleDocumentsIsOn"),
        ATTACH_DOCUMENT_MODE("attachDocumentMode"), RECEIPT_ID("receiptId"), PACKAGE_MAX_SCANS("packageMaxScans"),
        ALLOW_SUBMIT_LOW_QUALITY_DOCS_IS_ON("allowSubmitLowQualityDocsIsOn"), FRAUD_DETECTION_IS_ON("fraudDetectionIsOn"),
        AUTO_CAPTURE_FRAME_CONFIDENCE("autoCaptureFrameConfidence"), AUTO_CAPTURE_MARGIN_RATIO("autoCaptureMarginRatio"),
        AUTO_ROTATE_IS_ON("autoRotateIsOn"), CLEAN_BORDER_IS_ON("cleanBorderIsOn"),
        AUTO_SKEW_CORRECTION_IS_ON("autoSkewCorrectionIsOn"), DEWARPING_IS_ON("dewarpingIsOn"),
        SOFT_BINARIZATION_IS_ON("softBinarizationIsOn"), GPU_IS_ON("gpuIsOn"), FORCE_LANDSCAPE_IMAGE("forceLandscapeImage"),
        AUTO_CROP_GALLERY_IS_ON("autoCropGalleryIsOn"), AUTO_CROP_BROWSER_IS_ON("autoCropBrowserIsOn"),
        CAMERA_PROCESSING_MODE("cameraProcessingMode"), CREDIT_CARD_MARGIN_TOP("creditCardMarginTop"),
        CREDIT_CARD_MARGIN_BOTTOM("creditCardMarginBottom"), CREDIT_CARD_AUTO_CAPTURE_MODE("creditCardAutoCaptureMode"),
        OCR_REGEX("ocrRegex"), USES_ALTERNATIVE_OCR_MODEL("usesAlternativeOCRModel"), OCR_VIEW_WIDTH("ocrViewWidth"),
        OCR_VIEW_HEIGHT("ocrViewHeight"), OCR_VIEW_CORNER_RADIUS("ocrViewCornerRadius"),
        TOOLBAR_ICONS_COLOR("toolbarIconsColor"), TOOLBAR_ICONS_DARK_COLOR("toolbarIconsDarkColor"),
        BUTTON_HEIGHT("buttonHeight"), BUTTON_HORIZONTAL_PADDING("buttonHorizontalPadding"),
        BUTTON_TOP_PADDING("buttonTopPadding"), SUBMIT_BUTTON_CORNER_RADIUS("submitButtonCornerRadius"),
        BUTTON_FONT_SIZE("buttonFontSize");

        val snakeValue: String get() = name.lowercase()
    }

    /**
     * Reads every key present under its camelCase or snake_case name. A plain value of the wrong
     * type is skipped (the JsonExt helpers log it and keep the default); a document type or mode
     * that names no known value throws JSONException, so the caller can report the settings as bad.
     */
    @Throws(JSONException::class)
    fun initWithJsonObject(json: JSONObject): TortavikLensSettings {
        // Each call below runs its block only when the key is present, so a key left out keeps the
        // field's current value. Calling this twice on one object merges the two JSON objects, and
        // the later one wins for each key.
        json.doIfHasBoolean(Keys.AUTO_CAPTURE_IS_ON) { autoCaptureIsOn = it }
        json.doIfHasBoolean(Keys.AUTO_CAPTURE_OTHER_IS_ON) { autoCaptureOtherIsOn = it }
        json.doIfHasBoolean(Keys.GALLERY_IS_ON) { galleryIsOn = it }
        json.doIfHasBoolean(Keys.GALLERY_OTHER_IS_ON) { galleryOtherIsOn = it }
        json.doIfHasBoolean(Keys.GALLERY_ICON) { galleryIcon = it }
        json.doIfHasBoolean(Keys.BROWSE_IS_ON) { browseIsOn = it }
        json.doIfHasBoolean(Keys.BROWSE_OTHER_IS_ON) { browseOtherIsOn = it }
        json.doIfHasBoolean(Keys.SHOW_BROWSER_BUTTON) { showBrowserButton = it }
        json.doIfHasBoolean(Keys.MORE_MENU_IS_ON) { moreMenuIsOn = it }
        json.doIfHasBoolean(Keys.MORE_SETTINGS_MENU_IS_ON) { moreSettingsMenuIsOn = it }
        json.doIfHasBoolean(Keys.CLOSE_CAMERA_ON_SUBMIT) { closeCameraOnSubmit = it }
        json.doIfHasBoolean(Keys.SHOW_DOCUMENT_TYPES) { showDocumentTypes = it }
        json.doIfHasBoolean(Keys.SWITCH_CAMERA_IS_ON) { switchCameraIsOn = it }
        json.doIfHasBoolean(Keys.ZOOM_IS_ON) { zoomIsOn = it }
        json.doIfHasBoolean(Keys.SHOW_INFO_BUTTON) { showInfoButton = it }
        json.doIfHasBoolean(Keys.SHOW_STITCH_COUNTER_NUMBER) { showStitchCounterNumber = it }
        json.doIfHasBoolean(Keys.IS_REACT_NATIVE) { isReactNative = it }
        json.doIfHasBoolean(Keys.ENABLE_SCREENSHOTS) { enableScreenshots = it }
        json.doIfHasBoolean(Keys.LOCATION_SERVICES_IS_ON) { locationServicesIsOn = it }
        json.doIfHasBoolean(Keys.BACKUP_DOCS_TO_GALLERY) { backupDocsToGallery = it }
        json.doIfHasBoolean(Keys.STITCH_IS_ON) { stitchIsOn = it }
        json.doIfHasBoolean(Keys.STITCH_OTHER_IS_ON) { stitchOtherIsOn = it }
        json.doIfHasBoolean(Keys.MULTIPLE_PAGES_CAPTURE_IS_ON) { multiplePagesCaptureIsOn = it }
        json.doIfHasBoolean(Keys.MULTIPLE_DOCUMENTS_IS_ON) { multipleDocumentsIsOn = it }
        json.doIfHasBoolean(Keys.ATTACH_DOCUMENT_MODE) { attachDocumentMode = it }
        json.doIfHasString(Keys.RECEIPT_ID) { receiptId = it }
        json.doIfHasInt(Keys.PACKAGE_MAX_SCANS) { packageMaxScans = it }
        json.doIfHasBoolean(Keys.ALLOW_SUBMIT_LOW_QUALITY_DOCS_IS_ON) { allowSubmitLowQualityDocsIsOn = it }
        json.doIfHasBoolean(Keys.FRAUD_DETECTION_IS_ON) { fraudDetectionIsOn = it }
        // Read as a double and narrowed, so 0.8 in the JSON becomes 0.8f with float precision.
        json.doIfHasDouble(Keys.AUTO_CAPTURE_FRAME_CONFIDENCE) { autoCaptureFrameConfidence = it.toFloat() }
        json.doIfHasDouble(Keys.AUTO_CAPTURE_MARGIN_RATIO) { autoCaptureMarginRatio = it.toFloat() }
        json.doIfHasBoolean(Keys.AUTO_ROTATE_IS_ON) { autoRotateIsOn = it }
        json.doIfHasBoolean(Keys.CLEAN_BORDER_IS_ON) { cleanBorderIsOn = it }
        json.doIfHasBoolean(Keys.AUTO_SKEW_CORRECTION_IS_ON) { autoSkewCorrectionIsOn = it }
        json.doIfHasBoolean(Keys.DEWARPING_IS_ON) { dewarpingIsOn = it }
        json.doIfHasBoolean(Keys.SOFT_BINARIZATION_IS_ON) { softBinarizationIsOn = it }
        json.doIfHasBoolean(Keys.GPU_IS_ON) { gpuIsOn = it }
        json.doIfHasBoolean(Keys.FORCE_LANDSCAPE_IMAGE) { forceLandscapeImage = it }
        json.doIfHasBoolean(Keys.AUTO_CROP_GALLERY_IS_ON) { autoCropGalleryIsOn = it }
        json.doIfHasBoolean(Keys.AUTO_CROP_BROWSER_IS_ON) { autoCropBrowserIsOn = it }
        // The card margins are narrowed to Float the same way; when the key is absent they stay at
        // 0.
        json.doIfHasDouble(Keys.CREDIT_CARD_MARGIN_TOP) { creditCardMarginTop = it.toFloat() }
        json.doIfHasDouble(Keys.CREDIT_CARD_MARGIN_BOTTOM) { creditCardMarginBottom = it.toFloat() }
        json.doIfHasString(Keys.OCR_REGEX) { ocrRegex = it }
        json.doIfHasBoolean(Keys.USES_ALTERNATIVE_OCR_MODEL) { usesAlternativeOCRModel = it }
        json.doIfHasInt(Keys.OCR_VIEW_WIDTH) { ocrViewWidth = it }
        json.doIfHasInt(Keys.OCR_VIEW_HEIGHT) { ocrViewHeight = it }
        // The corner radius keeps double precision, unlike the other decimals, which are narrowed
        // to Float.
        json.doIfHasDouble(Keys.OCR_VIEW_CORNER_RADIUS) { ocrViewCornerRadius = it }
        json.doIfHasString(Keys.TOOLBAR_ICONS_COLOR) { toolbarIconsColor = it }
        json.doIfHasString(Keys.TOOLBAR_ICONS_DARK_COLOR) { toolbarIconsDarkColor = it }
        // The theme sizes replace their defaults of 48, 16, 8, 8 and 16 only when the JSON holds
        // an int for them.
        json.doIfHasInt(Keys.BUTTON_HEIGHT) { buttonHeight = it }
        json.doIfHasInt(Keys.BUTTON_HORIZONTAL_PADDING) { buttonHorizontalPadding = it }
        json.doIfHasInt(Keys.BUTTON_TOP_PADDING) { buttonTopPadding = it }
        json.doIfHasInt(Keys.SUBMIT_BUTTON_CORNER_RADIUS) { submitButtonCornerRadius = it }
        json.doIfHasInt(Keys.BUTTON_FONT_SIZE) { buttonFontSize = it }

        // Named values are read outside the helpers, so an unknown name is not silently skipped.
        json.named(Keys.DOCUMENT_TYPES)?.let { value ->
            val array = value as? JSONArray ?: JSONArray().put(value)
            // Each element is matched by enumOf, and the list is assigned only after every element
            // has matched. So ["receipt", 5] throws on "5" and leaves documentTypes as it was,
            // while a lone "receipt" becomes a one-element list holding RECEIPT.
            documentTypes = ArrayList((0 until array.length()).map { enumOf<DocumentType>(Keys.DOCUMENT_TYPES, array.get(it)) })
        }
        // A single value is expected here. An array is matched by its JSON text, which names no
        // constant, so it throws.
        json.named(Keys.DEFAULT_SELECTED_DOCUMENT_TYPE)?.let { defaultSelectedDocumentType = enumOf<DocumentType>(Keys.DEFAULT_SELECTED_DOCUMENT_TYPE, it) }
        // The constant type comes from the field's type: "card" or "CARD" gives Card, and anything
        // else throws.
        json.named(Keys.CAMERA_PROCESSING_MODE)?.let { cameraProcessingMode = enumOf(Keys.CAMERA_PROCESSING_MODE, it) }
        // Only case is ignored, not separators: "frontandback" gives FrontAndBack, but
        // "front_and_back" throws.
        json.named(Keys.CREDIT_CARD_AUTO_CAPTURE_MODE)?.let { creditCardAutoCaptureMode = enumOf(Keys.CREDIT_CARD_AUTO_CAPTURE_MODE, it) }
        return this
    }

    /**
     * The camelCase key wins when both spellings are present. An explicit null counts as absent,
     * but a null under the camelCase name still hides the snake_case one. For example,
     * {"cameraProcessingMode": null, "camera_processing_mode": "card"} leaves the mode unchanged,
     * because opt returns JSONObject.NULL rather than null and the elvis never reaches the
     * snake_case lookup.
     */
    private fun JSONObject.named(key: Keys): Any? =
        (opt(key.value) ?: opt(key.snakeValue))?.takeUnless { it == JSONObject.NULL }

    /** Matches the constant's name, ignoring case: "receipt", "RECEIPT" and "Long_Receipt" all work. */
    private inline fun <reified T : Enum<T>> enumOf(key: Keys, name: Any): T =
        enumValues<T>().firstOrNull { it.name.equals(name.toString(), ignoreCase = true) }
            ?: throw JSONException("${key.value}: unknown value \"$name\"")
}
