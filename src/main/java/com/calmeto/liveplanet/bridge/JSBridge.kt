/*
 * Marks send as callable from page JavaScript and hands every message unchanged to one dispatcher.
 */
package com.calmeto.liveplanet.bridge

import android.webkit.JavascriptInterface
import com.calmeto.liveplanet.core.AppServices

class JSBridge(services: AppServices) {

    private val dispatcher =
        CommandDispatcher(services)

    @JavascriptInterface
    fun send(message: String) {

        dispatcher.execute(message)
    }
}
