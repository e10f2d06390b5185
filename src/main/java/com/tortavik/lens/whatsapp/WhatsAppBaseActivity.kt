/*
 * Runs a receipt-scan screen started from an intent whose data URI is parsed into campaign
 * credentials. With valid credentials it configures TortavikLens with fixed receipt-only settings
 * and, once configuration succeeds, opens the camera. Before each camera launch a fresh delegate
 * is installed, and its update, close, success and error callbacks drive the status text, three
 * buttons and an animated GIF. The isStarted flag is shared between showCamera and that delegate,
 * deciding whether closing the camera brings the buttons back. On success the result and
 * credentials go to WhatsAppNotifier.
 */
package com.tortavik.lens.whatsapp

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.databinding.ActivityWhatsAppBinding
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.LogHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.Preferences
import org.json.JSONObject

abstract class WhatsAppBaseActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LensLite"
    }

    /**
     * Inflated in onCreate before any other method reads it.
     */
    private lateinit var binding: ActivityWhatsAppBinding
    private lateinit var imageLoader: ImageLoader
    /**
     * Assigned in setupTortavikLens, and read by the success callback when the notification is sent.
     */
    private lateinit var credentials: WhatsAppCampaignCredentials
    /**
     * Set true when Lens reports status "start" and reset to false on every showCamera call.
     */
    private var isStarted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWhatsAppBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setupUI must run first because it builds imageLoader, which setGifAnimation needs once
        // Lens callbacks arrive.
        setupUI()
        setupTortavikLens()
    }

    private fun setupUI() {
        window.apply {
            statusBarColor = Color.TRANSPARENT
            // Lets the layout extend behind the status bar, so the transparent status bar colour
            // shows the content beneath it.
            setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        binding.scanButton.setOnClickListener {
            showCamera()
        }

        binding.retryButton.setOnClickListener {
            retry()
        }

        binding.backToWhatsAppButton.setOnClickListener {
            finish()
        }

        // Image loader able to decode animated GIFs
        val imageBuilder = ImageLoader.Builder(this)
        val componentsBuilder = ComponentRegistry.Builder()
        // ImageDecoderDecoder needs API 28 (P) or later; older devices fall back to GifDecoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentsBuilder.add(ImageDecoderDecoder.Factory())
        } else {
            componentsBuilder.add(GifDecoder.Factory())
        }
        imageLoader = imageBuilder
            .components(componentsBuilder.build())
            .build()

        // The loading GIF stays up while Lens configuration runs.
        setGifAnimation(R.drawable.loading_animation)
    }

    private fun setupTortavikLens() {
        LogHelper.d(TAG, "Path=[${intent.data?.path}]  query=[${intent.data?.query}]")

        // intent.data may be null. The isValid check decides whether the screen continues.
        credentials = WhatsAppCampaignCredentials(intent.data)
        if (!credentials.isValid) {
            LogHelper.e(TAG, "Invalid credentials: $credentials")
            finish()
            // Returning after finish keeps Lens from being configured with invalid credentials.
            return
        }

        val settings = TortavikLensSettings().apply {
            autoCaptureIsOn = false
            galleryIsOn = false
            browseIsOn = false
            moreMenuIsOn = false
            closeCameraOnSubmit = true
            documentTypes = arrayListOf(DocumentType.RECEIPT)
            ignoreRemoteSettings = true
            fraudDetectionIsOn = true
            saveLogsIsOn = false
            autoSubmitDocumentOnCapture = false
            stitchIsOn = false
            barcodeExtractionIsOn = false
            isWhatsappClientStarted = true
        }

        val preferences = Preferences(application)
        preferences.cameraLandscapeToastCount = 3

        // On true the camera opens at once. On false only the back button stays, under an error
        // message.
        TortavikLens.configure(application, credentials, settings) { result ->
            LogHelper.d(TAG, "Tortavik Lens configured (result=$result)")
            if (result) {
                showCamera()
            } else {
                binding.statusText.text = getString(R.string.tortavik_lens_whatsapp_error_configuring_tortavik_lens)
                binding.scanButton.isVisible = false
                binding.retryButton.isVisible = false
                binding.backToWhatsAppButton.isVisible = true
            }
        }
    }

    private fun retry() {
        setGifAnimation(R.drawable.loading_animation)
        // Retry is only visible after an error, and the error callback keeps the delegate in
        // place, so later callbacks still update this screen.
        binding.retryButton.isVisible = false

        TortavikLens.retryAll()
    }

    private fun showCamera() {
        // The delegate is installed before the camera opens, so no callback from this scan is
        // missed.
        setUpTortavikLensDelegate()
        TortavikLens.showCamera()
        binding.scanButton.isVisible = false
        binding.retryButton.isVisible = false

        // Cleared so that closing the camera before a new "start" shows the buttons again.
        isStarted = false
    }

    private fun setUpTortavikLensDelegate() {
        // Any earlier delegate is dropped so only one is ever registered.
        TortavikLens.removeDelegate()
        TortavikLens.setDelegate(object : TortavikLensDelegate {
            override fun tortavikLensUpdate(data: JSONObject) {
                // getString throws JSONException if the update has no "status" field.
                val status = data.getString("status")
                if (status == "start") {
                    isStarted = true
                }

                LogHelper.d(TAG, "tortavikLensUpdate (isStarted=$isStarted): ${data.toString(2)}")

                setGifAnimation(R.drawable.loading_animation)
                binding.statusText.text = getString(R.string.tortavik_lens_whatsapp_scanning)
                binding.scanButton.isVisible = false
                binding.retryButton.isVisible = false
                binding.backToWhatsAppButton.isVisible = false
            }

            override fun tortavikLensClose(data: JSONObject) {
                LogHelper.d(TAG, "tortavikLensClose: ${data.toString(2)}")
                // Once processing has started the buttons stay hidden, and success or error sets
                // them later. A close before start shows them all again.
                binding.scanButton.isVisible = !isStarted
                binding.retryButton.isVisible = !isStarted
                binding.backToWhatsAppButton.isVisible = !isStarted
            }

            override fun tortavikLensSuccess(data: JSONObject) {
                WhatsAppNotifier.notifyDocumentReady(this@WhatsAppBaseActivity, data, credentials)

                LogHelper.d(TAG, "tortavikLensSuccess: ${data.toString(2)}")

                setGifAnimation(R.drawable.check_animation)
                binding.statusText.text = getString(R.string.tortavik_lens_whatsapp_success)
                // Scan shows again so another receipt can be captured. Retry is hidden because
                // nothing failed.
                binding.scanButton.isVisible = true
                binding.retryButton.isVisible = false
                binding.backToWhatsAppButton.isVisible = true

                // Dropping the delegate ends callbacks for this scan. The next showCamera installs
                // a new one.
                TortavikLens.removeDelegate()
            }

            override fun tortavikLensError(data: JSONObject) {
                LogHelper.e(TAG, "tortavikLensError: ${data.toString(2)}")

                setGifAnimation(R.drawable.error_animation)
                // Puts the "error" field into the localized message, and getString throws if that
                // field is absent.
                binding.statusText.text = String.format(
                    getString(R.string.tortavik_lens_whatsapp_error),
                    data.getString("error")
                )
                binding.scanButton.isVisible = true
                binding.retryButton.isVisible = true
                binding.backToWhatsAppButton.isVisible = true
            }
        })
    }

    /**
     * Loads asynchronously and crossfades into the ImageView. It needs imageLoader, which is only
     * built in setupUI.
     */
    fun setGifAnimation(resourceId: Int) {
        val request = ImageRequest.Builder(this)
            .data(resourceId)
            .crossfade(true)
            .target(binding.animation)
            .build()
        imageLoader.enqueue(request)
    }
}
