package unnamed

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The Lens typefaces: the screens' text, their titles and their buttons. */
object FontHelper {
    private val regular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    /** For Compose buttons; null keeps the theme's font. */
    val buttonTypeface: Typeface? = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    fun getTitleTypeface(): Typeface = Typeface.create(regular, Typeface.BOLD)

    /** Gives every TextView under [view] [typeface] (the Lens font when null), keeping bold and italic. */
    fun applyCustomFont(view: View?, typeface: Typeface?) {
        when (view) {
            is TextView -> view.setTypeface(typeface ?: regular, view.typeface?.style ?: Typeface.NORMAL)
            is ViewGroup -> (0 until view.childCount).forEach { applyCustomFont(view.getChildAt(it), typeface) }
        }
    }
}
