// Stand-in for the Expo host's Promise and AppContext.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

class Promise {
  var value: Any? = null
  var rejection: String? = null

  fun resolve(value: Any?) { this.value = value }

  fun reject(code: String, message: String?, cause: Throwable?) { rejection = "$code: $message" }

  override fun toString() = rejection ?: "$value"
}
