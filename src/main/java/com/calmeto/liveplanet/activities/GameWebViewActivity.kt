package com.calmeto.liveplanet.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.bridge.JSBridge
import com.calmeto.liveplanet.core.AppServices

/**
 * Plays a room: the game page at the "url" extra, which reaches the app through Android.send(json).
 */
class GameWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_webview)

        val webView = findViewById<WebView>(R.id.gameWebView)
        webView.settings.javaScriptEnabled = true
        // Links stay inside this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(JSBridge(AppServices(this, this, webView)), "Android")
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
