/*
 * Checks GameWebViewActivity's "Android" JSBridge through the WebView shadow: the page URL from
 * the intent extra, a toast command that is answered back through window.onAndroidMessage, and
 * input that is only logged.
 */
package com.calmeto.liveplanet

import android.content.Intent
import android.webkit.WebView
import com.calmeto.liveplanet.activities.GameWebViewActivity
import com.calmeto.liveplanet.bridge.JSBridge
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameBridgeTest {
    private val url = "http://127.0.0.1:8080/gameevent/ev?room=r1&runAndroid=true"
    /**
     * The activity is built in a field initializer, so every test starts with the page already
     * loaded from the url extra.
     */
    private val activity = Robolectric.buildActivity(GameWebViewActivity::class.java,
        Intent().putExtra("url", url)).setup().get()
    private val web = shadowOf(activity.findViewById<WebView>(R.id.gameWebView))
    private val bridge = web.getJavascriptInterface("Android") as JSBridge

    /** A real WebView calls send() on its own background thread. */
    @Test fun toastCommandShowsToastAndReplies() {
        assertEquals(url, web.lastLoadedUrl)
        // The call is made on a worker thread and joined. idle() then runs whatever it posted to
        // the main looper.
        thread { bridge.send("""{"cmd":"toast","text":"Oi"}""") }.join(); idle()
        assertEquals("Oi", ShadowToast.getTextOfLatestToast())
        // Whitespace is stripped first, so the reply's JSON formatting does not affect the prefix
        // match.
        assertTrue(web.lastEvaluatedJavascript.replace(Regex("\\s"), "")
            .startsWith("window.onAndroidMessage({\"cmd\":\"toastFinished\""))
    }

    @Test fun unknownCommandAndBadJsonAreOnlyLogged() {
        // These calls are made on the test thread directly. Afterwards there is no toast and no
        // evaluated JavaScript at all.
        bridge.send("""{"cmd":"fly"}"""); bridge.send("not json"); idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(web.lastEvaluatedJavascript)
    }
}
