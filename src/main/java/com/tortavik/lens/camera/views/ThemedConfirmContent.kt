/*
 * Draws the confirm screen's full-width submit button inside AppTheme, and a click calls
 * fragment.onSubmitClicked(). Height, padding, corner radius and font size come from
 * TortavikLensHelper.getSettings(). The background, border and text colors come from
 * ThemeColorHelper, using the ComposeView's context. The label reads fragment.showNextButton each
 * time the button is composed, and the optional typeface is used only when one is given.
 */
package com.tortavik.lens.camera.views

import android.graphics.Typeface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortavik.lens.R
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.ui.theme.AppTheme

/**
 * Themed submit button shown on the confirm screen.
 */
internal class ThemedConfirmContent(
    private val view: ComposeView,
    private val fragment: ConfirmCropFragment,
    private val tortavikFont: Typeface?,
) {
    /**
     * Because this is an operator invoke, an instance can be called like a composable function, as
     * content().
     */
    @Composable
    operator fun invoke() {
        AppTheme {
            val themedColors = ThemeColorHelper
            // The ComposeView's context is passed to each ThemeColorHelper color lookup below.
            val context = view.context

            // The padding comes after the fixed height, so it takes space inside buttonHeight.
            // buttonTopPadding is passed as the vertical value, so it is applied both above and
            // below the button.
            Button(
                onClick = { fragment.onSubmitClicked() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TortavikLensHelper.getSettings().buttonHeight.dp)
                    .padding(TortavikLensHelper.getSettings().buttonHorizontalPadding.dp, TortavikLensHelper.getSettings().buttonTopPadding.dp),
                shape = RoundedCornerShape(TortavikLensHelper.getSettings().submitButtonCornerRadius.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(themedColors.getSubmitButtonBackgroundColor(context))
                ),
                border = BorderStroke(2.dp, Color(themedColors.getSubmitButtonBorderColor(context))),
            ) {
                // When tortavikFont is null, fontFamily is null and Text keeps the font family
                // from its style.
                Text(
                    text = if (fragment.showNextButton) {
                        // This label shows when the fragment says another step follows.
                        view.resources.getString(R.string.tortavik_lens_next)
                    } else {
                        // Otherwise the button offers the final submit.
                        view.resources.getString(R.string.tortavik_lens_submit)
                    },
                    color = Color(themedColors.getSubmitButtonFontColor(context)),
                    fontSize = TortavikLensHelper.getSettings().buttonFontSize.sp,
                    fontFamily = tortavikFont?.let { FontFamily(it) }
                )
            }
        }
    }
}
