/*
 * Lets the user crop a stored image by dragging a finger over it, then writes the result back over
 * the same file. The bitmap named in the arguments is decoded and shown, and a drawing overlay is
 * sized to the image's on-screen rectangle. The overlay reports a rectangle in screen pixels,
 * which is divided by the screen-to-bitmap scale and shown in a crop view. The Save button takes
 * the cropped image and opens a confirm dialog. Confirming saves the image as JPEG and leaves for
 * ConfirmCropFragment, carrying the position argument; retry and reset reload the file and refit
 * the overlay.
 */
package com.tortavik.lens.camera.views

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.fullstory.FS
import com.tortavik.lens.R
import com.tortavik.lens.camera.dialogs.CropConfirmDialog
import com.tortavik.lens.camera.dialogs.FingerCropAlertDialog
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.customviews.contentFragment.CropBaseFragment
import com.tortavik.lens.customviews.fingercropview.FingerCropListener
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.FingerCropLensBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsEvent
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.AnalyticsParams
import com.tortavik.lens.helpers.ColorHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.FontHelper
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.Preferences
import com.tortavik.lens.ui.theme.AppTheme
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Receives onCropReady from the drawing overlay, and onOkClicked and onTryAgainClicked from the
 * confirm dialog; these three callbacks drive every state change after setup.
 */
class CropFingerImageFragment : CropBaseFragment(), FingerCropListener, CropConfirmDialog.CropConfirmListener {

    /**
     * Resolved in onCreate from the "file" argument; onOkClicked overwrites this same file, so
     * later loads read the saved crop.
     */
    private var cropFile: File? = null
    /**
     * Bitmap pixel size, set by loadBitmapFromFile; onCropReady replaces both with the crop size,
     * and only a later reload restores the full size.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    /**
     * Displayed width divided by bitmap width, e.g. a 4000 px wide bitmap shown 1000 px wide gives
     * 0.25; onCropReady divides overlay coordinates by it.
     */
    private var scale: Double = 1.0
    /**
     * Handed to ConfirmCropFragment on every exit; getInt yields 0 when "pos" is missing, and this
     * is null only when there were no arguments.
     */
    private var position: Int? = 0
    private lateinit var binding: FingerCropLensBinding
    /**
     * Holds the full decoded bitmap after a load, then the crop view's output once Save is
     * pressed; onOkClicked writes whatever it holds at that moment.
     */
    private var croppedBitmap: Bitmap? = null
    /**
     * The close icon counts as a soft back, which leads to ConfirmCropFragment.
     */
    private fun onNavigationClick(view: View) {
        onBack(true)
    }

    /**
     * Run by the 500 ms delayed post in onViewCreated.
     */
    private fun refitCropViewOnCreate() {
        refitCropView()
    }

    /**
     * Run by the 500 ms delayed post in onTryAgainClicked.
     */
    private fun refitCropViewAfterRetry() {
        refitCropView()
    }

    /**
     * Decodes the file at full size into both the image view and croppedBitmap. If decodeFile
     * returns null, reading its width throws, and the catch calls back(), as it does for a missing
     * file.
     */
    private fun loadBitmapFromFile() {
        try {
            if(cropFile != null) {
                val bitmap = BitmapFactory.decodeFile(cropFile!!.absolutePath)
                imageWidth = bitmap.width
                imageHeight = bitmap.height
                binding.imageView.setImageBitmap(bitmap)
                croppedBitmap = bitmap
                LogHelper.d("CropFingerImageFragment", "result bitmap width: ${croppedBitmap?.width}")
                LogHelper.d("CropFingerImageFragment", "result bitmap height: ${croppedBitmap?.height}")
            } else {
                LogHelper.d("CropFingerImageFragment", "File was not created")
                back()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            back()
        }
    }

    private fun logScreenShow() {
        AnalyticsHelper.log(AnalyticsEvent.FINGER_CROP_SHOW, context)
        AnalyticsHelper.log(AnalyticsEvent.SCREEN_SHOW, context, AnalyticsParams.TYPE, "crop")
    }

    private fun applyCustomFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    /**
     * Does nothing when display metrics are unavailable. Before the image view has a drawable or a
     * layout, the measured rectangle can be empty, giving width 0 and scale 0; the delayed calls
     * repeat the fit once layout has run.
     */
    private fun refitCropView() {
        activity?.applicationContext?.resources?.displayMetrics?.let { dm ->

            binding.paintCropView.init(dm)
            binding.paintCropView.visibility = View.VISIBLE

            val imageView: ImageView = binding.imageView
            val paintCropView = binding.paintCropView

            // Measured from the drawable as actually placed by the image matrix, so letterbox
            // margins are excluded from the overlay.
            val contentBounds: RectF = getDisplayedImageRect(imageView)
            val width = contentBounds.width().toInt()
            val height = contentBounds.height().toInt()
            val layoutParams =
                paintCropView.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.width = width
            layoutParams.height = height
            // Uses width only, so the height is assumed to be scaled by the same factor.
            scale = width.toDouble() / imageWidth.toDouble()

            LogHelper.d("CropFingerImageFragment", "image width: $width")
            LogHelper.d("CropFingerImageFragment", "image height: $height")

            layoutParams.gravity = Gravity.CENTER
            paintCropView.run {
                setLayoutParams(layoutParams)
                // The overlay reports back through onCropReady on this fragment.
                setListener(this@CropFingerImageFragment)
            }
        }
    }

    /**
     * Needs the host activity to be a BaseContentHolderActivity; the cast throws otherwise.
     */
    private fun setupToolbar() {
        (activity as BaseContentHolderActivity).setSupportActionBar(binding.topAppBar)
        binding.topAppBar.setNavigationIcon(R.drawable.ic_tortavik_lens_close)

        binding.topAppBar.setNavigationOnClickListener { view ->
            onNavigationClick(view)
        }

        activity?.let { ThemeColorHelper.setSecondaryColorToStatusBar(it) }
        activity?.let { ThemeColorHelper.setSecondaryColorToMaterialToolbar(it) }
    }

    /**
     * The dialog's buttons end in onOkClicked or onTryAgainClicked.
     */
    fun showConfirmDialog() {
        val dialogFragment = CropConfirmDialog()
        dialogFragment.show(childFragmentManager, "crop_confirm_tag")
    }

    /**
     * Shows the guide only while the stored count is 0 or 1, so the user sees it at most twice.
     * The count is raised before showing, so a dismissed guide still counts.
     */
    private fun showCropGuide() {
        context?.let {
            val preferences = Preferences(it)
            if (preferences.cropToastCount < 2) {
                AnalyticsHelper.log(AnalyticsEvent.FINGER_CROP_GUIDE_SHOW, context)
                preferences.cropToastCount++
                val dialogFragment = FingerCropAlertDialog()
                dialogFragment.show(childFragmentManager, "crop_confirm_tag")
            }
        }
    }

    override fun getTitleStringId(): Int {
        return R.string.tortavik_lens_title_crop
    }

    override fun hasFab(): Boolean {
        return false
    }

    /**
     * Always reports the back as handled, even when position is null and no navigation happens.
     */
    override fun onBack(soft: Boolean): Boolean {
        if (position != null) {
            startFragment(
                ConfirmCropFragment.createConfirmCropFragment(position!!),
                AnimationsHelper.APPEAR_FROM_LEFT
            )
        }

        return true
    }

    /**
     * If context is null here, cropFile stays null and position keeps 0; loadBitmapFromFile then
     * backs out.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        context?.let {
            cropFile = if (arguments?.getString("file") != null) {
                FilesHelper.getFileByName(
                    it,
                    arguments?.getString("file")!!
                )
            } else {
                null
            }

            position = arguments?.getInt("pos")
        }
    }

    /**
     * Icons are tinted with the configured day or night toolbar color; when that color string
     * yields null, the icons keep their own color.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_crop, menu)
        val context = requireContext()
        val nightModeOn = context.isNightModeActive()
        val filterableColorIconsAppBar = if (nightModeOn) {
            ColorHelper.colorFromString(TortavikLensHelper.settings.toolbarIconsDarkColor)
        } else {
            ColorHelper.colorFromString(TortavikLensHelper.settings.toolbarIconsColor)
        }

        filterableColorIconsAppBar?.let {
            val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                it,
                BlendModeCompat.SRC_ATOP
            )
            // mutate keeps the color filter from spreading to other users of the same drawable
            // state.
            binding.topAppBar.navigationIcon?.mutate()
            binding.topAppBar.navigationIcon?.colorFilter = colorFilter

            val count = menu.size()
            for (i in 0 until count) {
                val drawable = menu.getItem(i).icon
                drawable?.mutate()
                drawable?.colorFilter = colorFilter
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FingerCropLensBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Maps the overlay rectangle from screen to bitmap pixels, then clamps it inside the bitmap.
     * Example: scale 0.25 and rect left 100, top 50, 200×300 give left 400, top 200, 800×1200. In
     * a 1000×1000 bitmap the height is then cut to 1000 − 200 = 800. Any exception sends the user
     * to ConfirmCropFragment instead.
     */
    override fun onCropReady(rect: Rect) {
        try {
            rect.run {
                LogHelper.d("CropFingerImageFragment", "Scale: $scale")
                LogHelper.d("CropFingerImageFragment", "Rect width: ${width()}")
                LogHelper.d("CropFingerImageFragment", "Rect height: ${height()}")
                LogHelper.d("CropFingerImageFragment", "Rect X center: ${centerX()}")
                LogHelper.d("CropFingerImageFragment", "Rect Y center: ${centerY()}")

                var left = (this.left.toFloat() / scale).toInt()
                var top = (this.top.toFloat() / scale).toInt()
                var width = (this.width().toFloat() / scale).toInt()
                var height = (this.height().toFloat() / scale).toInt()

                // Left and top are clamped into 0..size−1 before width and height are trimmed, so
                // the trim works from a start point that lies inside the bitmap.
                if (left < 0) left = 0
                if (top < 0) top = 0
                if (left >= imageWidth) left = imageWidth - 1
                if (top >= imageHeight) top = imageHeight - 1
                if (left + width > imageWidth) width = imageWidth - left
                if (top + height > imageHeight) height = imageHeight - top


                LogHelper.d("CropFingerImageFragment", "Original Width bitmap: $imageWidth")
                LogHelper.d("CropFingerImageFragment", "Original Height bitmap: $imageHeight")
                LogHelper.d("CropFingerImageFragment", "Rect Width scaled: $width")
                LogHelper.d("CropFingerImageFragment", "Rect Height scaled: $height")
                LogHelper.d("CropFingerImageFragment", "X left rect scaled: $left")
                LogHelper.d("CropFingerImageFragment", "Y top rect scaled: $top")
                // Overwriting the size means a refit before the next reload would compute its
                // scale from the crop size, not the bitmap size.
                imageWidth = width
                imageHeight = height
                val right = left + width
                val bottom = top + height

                // Hide original bitmap and draw bitmap on canvas using bitmap dimensions
                val cropRect = Rect(left, top, right, bottom)
                LogHelper.d("CropFingerImageFragment", "left rect scaled: $left")
                LogHelper.d("CropFingerImageFragment", "top rect scaled: $top")
                LogHelper.d("CropFingerImageFragment", "right rect scaled: $right")
                LogHelper.d("CropFingerImageFragment", "bottom rect scaled: $bottom")

                // The overlay and the original view are hidden, and the crop view shows the full
                // bitmap with the mapped rectangle preselected.
                binding.imageView.isGone = true
                binding.paintCropView.isGone = true

                binding.cropImageView.setImageBitmap(croppedBitmap)
                binding.cropImageView.cropRect = cropRect
                binding.cropImageView.isVisible = true
            }
        } catch (e: Exception) {
            if (position != null) {
                startFragment(
                    ConfirmCropFragment.createConfirmCropFragment(position!!),
                    AnimationsHelper.APPEAR_FROM_LEFT
                )
            }
        }
    }

    /**
     * Saves croppedBitmap as JPEG at quality 100 over cropFile; a null bitmap saves nothing but
     * still continues. Only FileNotFoundException is caught, and returning false skips both the
     * recycle and the navigation.
     */
    override fun onOkClicked(): Boolean {
        try {
            croppedBitmap?.let {
                FileOutputStream(cropFile).use { fos ->
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    it.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            }
        } catch (e: FileNotFoundException) {
            // Nothing was saved: the crop and the dialog stay.
            e.printStackTrace()
            return false
        }

        if (croppedBitmap != null) {
            // After this, croppedBitmap is not read again here; the fragment is replaced by the
            // next one.
            FS.bitmap_recycle(croppedBitmap)
        }
        if (position != null) {
            startFragment(
                ConfirmCropFragment.createConfirmCropFragment(position!!),
                AnimationsHelper.APPEAR_FROM_LEFT
            )
        }

        return true
    }

    /**
     * Reset is handled here, but the result still comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_reset -> resetCrop()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The overlay, hidden by onCropReady, becomes visible again only when the delayed refit runs,
     * because refitCropView sets it VISIBLE.
     */
    override fun onTryAgainClicked(): Boolean {
        binding.imageView.visibility = View.VISIBLE
        binding.cropImageView.visibility = View.GONE
        loadBitmapFromFile()

        Handler(Looper.getMainLooper()).postDelayed({
            refitCropViewAfterRetry()
        }, 500L)

        return true
    }

    /**
     * The bitmap is loaded before the first refit, because the refit needs both the drawable and
     * imageWidth. The immediate refit may run before layout, so the delayed one corrects it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        logScreenShow()
        loadBitmapFromFile()
        refitCropView()
        applyCustomFont()
        showCropGuide()
        loadComposeView()

        Handler(Looper.getMainLooper()).postDelayed({
            refitCropViewOnCreate()
        }, 500L)
    }

    /**
     * Reloading restores the full bitmap size before the refit recomputes scale; unlike retry, the
     * refit here runs once and without delay.
     */
    private fun resetCrop() {
        binding.imageView.visibility = View.VISIBLE
        binding.paintCropView.visibility = View.VISIBLE
        binding.cropImageView.visibility = View.GONE
        loadBitmapFromFile()
        refitCropView()
    }

    /**
     * Builds the Save button in Compose, sized, colored and shaped from the lens settings and
     * theme helpers. Its composition is disposed when the view tree's lifecycle is destroyed.
     */
    private fun loadComposeView() {
        val composeView = binding.btnSave
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )

        val buttonTypeface = FontHelper.buttonTypeface

        composeView.setContent {
            AppTheme {
                val buttonModifier = Modifier
                    .fillMaxWidth()
                    .height(height = TortavikLensHelper.settings.buttonHeight.dp)
                    .padding(
                        horizontal = TortavikLensHelper.settings.buttonHorizontalPadding.dp,
                        vertical = TortavikLensHelper.settings.buttonTopPadding.dp
                    )

                val buttonBorder = BorderStroke(
                    width = 2.dp,
                    color = Color(
                        ThemeColorHelper.getSubmitButtonBorderColor(composeView.context)
                    )
                )

                val buttonShape = RoundedCornerShape(
                    TortavikLensHelper.settings.submitButtonCornerRadius.dp
                )

                val buttonColors = ButtonDefaults.buttonColors(
                    containerColor = Color(
                        ThemeColorHelper.getSubmitButtonBackgroundColor(composeView.context)
                    )
                )

                // Pressing Save replaces croppedBitmap with the crop view's output before the
                // dialog opens, so onOkClicked writes the crop and not the full image.
                Button(
                    onClick = {
                        croppedBitmap = binding.cropImageView.getCroppedImage()
                        showConfirmDialog()
                    },
                    modifier = buttonModifier,
                    shape = buttonShape,
                    colors = buttonColors,
                    border = buttonBorder
                ) {
                    Text(
                        text = composeView.resources.getString(R.string.tortavik_lens_menu_save),
                        color =  Color(ThemeColorHelper.getSubmitButtonFontColor(composeView.context)),
                        fontSize = TortavikLensHelper.settings.buttonFontSize.sp,
                        fontFamily = buttonTypeface?.let { FontFamily(it) },
                    )
                }
            }
        }
    }

    /**
     * Maps the drawable's bounds through the image matrix into view coordinates. For example, a
     * matrix scaling by 0.25 maps 4000×3000 bounds to 1000×750 plus any offset. With no drawable,
     * the result is an empty rectangle.
     */
    private fun getDisplayedImageRect(imageView: ImageView): RectF {
        val rect = RectF()
        val drawable = imageView.drawable
        if (drawable != null) {
            val imageMatrix = imageView.imageMatrix
            val bounds = RectF(drawable.bounds)
            imageMatrix.mapRect(rect, bounds)
        }
        return rect
    }

    companion object {

        /**
         * The "file" and "pos" keys must match those read in onCreate.
         */
        fun createCropFingerImageFragment(fileName: String, pos: Int): CropBaseFragment = CropFingerImageFragment().apply {
            arguments = Bundle().apply {
                putString("file", fileName)
                putInt("pos", pos)
            }
        }
    }
}
