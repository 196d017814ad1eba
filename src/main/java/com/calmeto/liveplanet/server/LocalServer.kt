package com.calmeto.liveplanet.server

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * Serves the files under filesDir (room.json and the downloaded assets) on 127.0.0.1:8080, the
 * address that the rooms' local URLs name. A missing file, or one outside filesDir, is a 404.
 */
class LocalServer(private val context: Context) : NanoHTTPD("127.0.0.1", 8080) {

    override fun serve(session: IHTTPSession): Response {
        val base = context.filesDir.canonicalFile
        val file = File(base, session.uri.removePrefix("/")).canonicalFile
        if (!file.path.startsWith(base.path + File.separator) || !file.isFile) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
        return newFixedLengthResponse(
            Response.Status.OK,
            getMimeTypeForFile(file.name),
            FileInputStream(file),
            file.length()
        )
    }
}
