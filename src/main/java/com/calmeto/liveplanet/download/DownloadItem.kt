/*
 * Links one remote URL to the JSON object and property that hold it.
 */
package com.calmeto.liveplanet.download

import org.json.JSONObject

data class DownloadItem(
    val jsonObject: JSONObject,
    val property: String,
    val remoteUrl: String,
    var relativePath: String = "",
    var downloaded: Boolean = false
)
