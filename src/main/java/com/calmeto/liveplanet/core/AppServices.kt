/*
 * Bundles the activity, context and WebView that commands use. sendToJavascript calls
 * window.onAndroidMessage with the given JSON text on the UI thread.
 */
package com.calmeto.liveplanet.core

import android.app.Activity
import android.content.Context
import android.webkit.WebView

class AppServices(
    val activity: Activity,
    val context: Context,
    val webView: WebView
) {
    fun sendToJavascript(json: String) {
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "window.onAndroidMessage($json);",
                null
            )
        }
    }
}
