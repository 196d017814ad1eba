package com.calmeto.liveplanet.bridge.commands

import android.widget.Toast
import com.calmeto.liveplanet.core.AppServices
import org.json.JSONObject

class ToastCommand(
    private val services: AppServices
):Command{
    /**
     * getString throws if "text" is absent. The dispatcher catches that, so no reply is sent in
     * that case.
     */
    override fun execute(json: JSONObject) {

        val text = json.getString("text")

        // The page calls the bridge on a WebView thread, and a Toast needs the UI thread.
        services.activity.runOnUiThread {
            Toast.makeText(
                services.context,
                text,
                Toast.LENGTH_SHORT
            ).show()
        }

        // Replies with a fixed payload, queued on the UI thread after the Toast.
        services.sendToJavascript("""
            {
                "cmd":"toastFinished",
                "success":true
            }
        """.trimIndent())
    }
}
