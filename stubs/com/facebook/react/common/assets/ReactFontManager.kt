// Stand-in for React Native's ReactFontManager (see com/facebook/react/ReactHost.kt).
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface

class ReactFontManager private constructor() {
  private val fonts = HashMap<String, Typeface>()

  /** Opens the font resource, so a missing one fails here, and keeps it under [fontFamily]. */
  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    fonts[fontFamily] = context.resources.getFont(fontId)
  }

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic
    fun getInstance(): ReactFontManager = instance
  }
}
