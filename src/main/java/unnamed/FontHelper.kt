package unnamed

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object FontHelper {
    /** Sets [typeface] on every TextView under [view]; without a typeface the views keep their own font. */
    fun applyCustomFont(view: View?, typeface: Typeface?) {
        if (typeface == null) return
        when (view) {
            is TextView -> view.typeface = typeface
            is ViewGroup -> for (i in 0 until view.childCount) applyCustomFont(view.getChildAt(i), typeface)
        }
    }
}
