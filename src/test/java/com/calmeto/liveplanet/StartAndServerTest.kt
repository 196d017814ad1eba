package com.calmeto.liveplanet

import com.calmeto.liveplanet.activities.LoginActivity
import com.calmeto.liveplanet.data.AppData
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAndServerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun get(path: String) = URL("http://127.0.0.1:8080/$path").openConnection() as HttpURLConnection

    @Test fun applicationStartsServerAndLauncherIsLogin() {
        assertTrue(AppData.server!!.isAlive)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
    }

    @Test fun servesFileFromFilesDir() {
        val id = "r${System.nanoTime()}"
        File(app.filesDir, "rooms/$id/room.json").apply { parentFile!!.mkdirs(); writeText("{\"a\":1}") }
        val c = get("rooms/$id/room.json")
        assertEquals(200, c.responseCode)
        assertEquals("{\"a\":1}", c.inputStream.bufferedReader().readText())
    }

    @Test fun missingOrOutsideFileIs404() {
        // The file sits one folder above filesDir, so the 404 for the encoded "../" request below
        // shows that the request is not resolved outside filesDir.
        File(app.filesDir.parentFile, "secret.txt").writeText("x")
        assertEquals(404, get("rooms/none${System.nanoTime()}/room.json").responseCode)
        assertEquals(404, get("..%2Fsecret.txt").responseCode)
    }
}
