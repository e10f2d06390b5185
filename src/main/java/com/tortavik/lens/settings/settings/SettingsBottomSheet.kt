/*
 * Shows the capture screen's settings sheet, with four switches that read and write Preferences
 * and a browse entry that opens the system picker for an image. The host sets a contract and a
 * listener before showing it. The contract, together with the settings in TortavikLensHelper,
 * decides whether the browse entry appears. The listener hears of each switch change and each
 * picked file.
 */
package com.tortavik.lens.settings.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.capture.CaptureFragment
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.Preferences

/**
 * The capture screen's more menu: the user's options, stored in Preferences, and an entry that
 * imports an image file. Each change is reported through SettingsListener.
 */
internal class SettingsBottomSheet : BottomSheetDialogFragment() {
    private var contract: SettingsContract? = null
    private var listener: SettingsListener? = null

    /**
     * Registered as a property so that it exists before the fragment is created, as the Activity
     * Result API requires. A null uri means the picker was cancelled, and the sheet then stays
     * open.
     */
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            listener?.onFileSelectedFromExplorer(uri)
            // Allowing state loss lets the sheet close even when the result arrives after its
            // state was saved.
            dismissAllowingStateLoss()
        }
    }

    fun setSettingsContract(contract: SettingsContract) {
        this.contract = contract
    }

    fun setOnSettingsListener(listener: SettingsListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = Preferences(view.context)
        val settings = TortavikLensHelper.settings
        bind(view, R.id.switch_auto_capture, preferences.handsFreeDocumentCapture) { preferences.handsFreeDocumentCapture = it }
        bind(view, R.id.switch_detect, preferences.detect) { preferences.detect = it }
        bind(view, R.id.switch_light_detection, preferences.autoLightDetection) { preferences.autoLightDetection = it }
        bind(view, R.id.switch_close_after_capture, preferences.afterCaptureCloseView) { preferences.afterCaptureCloseView = it }
        // The switch is bound above either way, so it keeps its preference even while hidden.
        view.findViewById<View>(R.id.switch_close_after_capture).visibility =
            if (settings.moreSettingsMenuIsOn) View.VISIBLE else View.GONE

        // This is false when no contract was set, because null never equals OTHER.
        val other = contract?.documentTypeSelected == CaptureFragment.SelectedDocumentType.OTHER
        view.findViewById<View>(R.id.browse_file).apply {
            // For example, browseIsOn false, browseOtherIsOn true and the type OTHER show the
            // entry; any other type then hides it.
            visibility = if (settings.browseIsOn || (other && settings.browseOtherIsOn)) View.VISIBLE else View.GONE
            setOnClickListener { openDocument.launch(arrayOf("image/*")) }
        }
    }

    private fun bind(root: View, id: Int, value: Boolean, store: (Boolean) -> Unit) {
        root.findViewById<CompoundButton>(id).apply {
            // The check state is set before the listener is attached, so opening the sheet neither
            // writes the preference back nor reports an update.
            isChecked = value
            setOnCheckedChangeListener { _, checked ->
                store(checked)
                listener?.onSettingsUpdate()
            }
        }
    }
}
