/*
 * A function object that hands back the given string unchanged, as a CharSequence.
 */
package com.tortavik.lens.camera.views

internal object IdentityCharSequenceMapper : (String) -> CharSequence {
    override fun invoke(text: String): CharSequence = text
}
