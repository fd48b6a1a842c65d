// Stand-in for React Native's DefaultReactHost (see com/facebook/react/ReactHost.kt).
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  /**
   * Each call builds a new host, while React Native returns one cached host.
   */
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
