/*
 * Drives AvatarActivity and AvatarunActivity under Robolectric. The avatar preview, the camera
 * permission, the avatar page and its JavaScript bridge, and the file-pick upload flow are each
 * checked through the activity's views and the WebView shadow. Helpers start the activity, find
 * the document picker it launches and answer that picker with a file. A small PermissionRequest
 * subclass records whether the WebChromeClient grants or denies a request.
 */
package com.calmeto.liveplanet

import android.app.Activity.*
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.widget.*
import androidx.core.widget.doAfterTextChanged
import com.calmeto.liveplanet.activities.*
import com.calmeto.liveplanet.data.AppData
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    private val uid = signedInUser()
    private lateinit var a: AvatarActivity
    // These getters look the view up again on every read, so they always reflect the activity that
    // start() created last.
    private val web get() = shadowOf(a.findViewById<android.webkit.WebView>(R.id.avatarWebView))
    private val text get() = a.findViewById<TextView>(R.id.loadingText).text.toString()
    private val overlay get() = a.findViewById<View>(R.id.loadingOverlay)
    private val toast get() = ShadowToast.getTextOfLatestToast()

    private fun start() { a = Robolectric.buildActivity(AvatarActivity::class.java).setup().get(); idle() }

    // Pops started-for-result intents one by one until it meets an ACTION_OPEN_DOCUMENT picker.
    // Returns null once none are left.
    private fun picker() = generateSequence { shadowOf(a).nextStartedActivityForResult }
        .firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }

    private fun pick(file: File?) {
        // Reports the page as finished first, because an update clicked before that is refused
        // without opening the picker.
        web.webViewClient.onPageFinished(null, null)
        a.findViewById<View>(R.id.updateAvatarButton).performClick()
        // A null file answers RESULT_OK with no data Intent at all. A missing picker fails at the
        // !! here.
        shadowOf(a).receiveResult(picker()!!.intent, RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) }); idle()
    }

    // Records the outcome instead of acting on it: granted holds the resources passed to grant(),
    // and denied turns true on deny().
    private class Request(val from: String) : PermissionRequest() {
        var granted: Array<String>? = null; var denied = false
        override fun getOrigin() = Uri.parse(from)!!
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(r: Array<String>) { granted = r }
        override fun deny() { denied = true }
    }

    @Test fun showsTileAsksCameraAndLoadsAvatarPage() {
        val png = File.createTempFile("avatar", ".png")
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        AppData.user!!.put("avatar", png.toURI().toString())
        start()
        val preview = a.findViewById<ImageView>(R.id.avatarPreview)
        // The preview fills in asynchronously, so the loop waits up to 100 rounds of 20 ms, idling
        // the main looper each time.
        repeat(100) { if (preview.drawable == null) { Thread.sleep(20); idle() } }
        val tile = (preview.drawable as BitmapDrawable).bitmap
        // The 128×128 source image ends up as a 16×16 bitmap in the preview.
        assertEquals(16 to 16, tile.width to tile.height)
        assertTrue(android.Manifest.permission.CAMERA in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals("https://app.example/avatar?uid=$uid", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("AndroidAvatar"))
        val own = Request("https://app.example"); val other = Request("https://evil.example")
        // The request from the page's own origin must be granted exactly the resources it asked
        // for; the one from another origin must be denied with nothing granted.
        listOf(own, other).forEach { web.webChromeClient.onPermissionRequest(it) }; idle()
        assertArrayEquals(own.resources, own.granted)
        assertTrue(other.denied && other.granted == null)
    }

    @Test fun undecodableAvatarLeavesPreviewEmpty() {
        // With invalid image data disallowed, Robolectric's decoder returns null for the text
        // file, so no preview bitmap can appear.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        AppData.user!!.put("avatar", File.createTempFile("avatar", ".png").apply { writeText("no image") }.toURI().toString())
        start()
        repeat(25) { Thread.sleep(20); idle() }
        assertNull(a.findViewById<ImageView>(R.id.avatarPreview).drawable)
    }

    // An empty user object has no uid, and the activity finishes during setup.
    @Test fun finishesWithoutUid() {
        AppData.user = JSONObject()
        start()
        assertTrue(a.isFinishing)
    }

    @Test fun updateRefusedBeforePageLoadThenNoFilePicked() {
        start()
        a.findViewById<View>(R.id.updateAvatarButton).performClick()
        assertNull(picker())
        assertNotNull(toast)
        pick(null)
        assertEquals("Nenhum arquivo selecionado", toast)
    }

    // A 200 000-byte model makes the upload report progress more than once. The assertion checks
    // only the last upload message, which must read 100%.
    @Test fun pickedFileIsUploadedAndHandedToPage() {
        val storage = newStorage()
        val glb = File.createTempFile("model", ".glb").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        start()
        val texts = mutableListOf<String>()
        a.findViewById<TextView>(R.id.loadingText).doAfterTextChanged { texts += it.toString() }
        pick(glb)
        assertArrayEquals(glb.readBytes(), File(storage, "userprofile/$uid/model.glb").readBytes())
        assertEquals("Enviando avatar... 100%", texts.last { it.startsWith("Enviando avatar... ") })
        val url = db.collection("users").document(uid).get().result.getString("avatarUrl")!!
        // The saved URL ends with the storage path in percent-encoded form, and the same value is
        // copied into AppData.user.
        assertTrue(url.endsWith("userprofile%2F$uid%2Fmodel.glb") && url == AppData.user!!.getString("avatarUrl"))
        assertTrue("window.loadAvatarFromAndroid()" in web.lastEvaluatedJavascript)
    }

    @Test fun uploadOrSaveFailureHidesOverlayWithToast() {
        newStorage()
        start()
        pick(File("/no/such/model.glb"))
        // A path that does not exist makes the upload fail. Later, deleting the users document
        // makes the profile save fail, so each failure shows its own toast.
        assertEquals(View.GONE to "Erro ao enviar avatar", overlay.visibility to toast)
        db.collection("users").document(uid).delete()
        pick(File.createTempFile("model", ".glb"))
        assertEquals(View.GONE to "Erro ao salvar avatar", overlay.visibility to toast)
    }

    @Test fun bridgeCallbacksUpdateScreen() {
        start()
        val bridge = web.getJavascriptInterface("AndroidAvatar") as AvatarActivity.AvatarBridge
        // Each call runs on another thread, as a WebView would make it, after the overlay has been
        // made visible so that hiding it can be seen.
        fun js(call: () -> Unit) { overlay.visibility = View.VISIBLE; thread { call() }.join(); idle() }
        js { bridge.updateProgress("42") }; assertEquals("Upload em 42%", text)
        js { bridge.updateProgress("walk") }; assertEquals("Estamos criando avatar andando..", text)
        js { bridge.updateProgress("dance") }; assertEquals("Estamos criando avatar andando..", text)
        js { bridge.uploadSuccess() }; assertEquals("Upload feito, aguarde processamento!", text)
        // The document is rewritten just before processingSuccess, so the name read back shows
        // that AppData.user was reloaded from it.
        db.collection("users").document(uid).set(mapOf("uid" to uid, "full_name" to "Bia"))
        js { bridge.processingSuccess() }
        assertEquals(View.GONE to "Bia", overlay.visibility to AppData.user!!.getString("full_name"))
        js { bridge.processingError("boom") }
        assertEquals(View.GONE to "Erro ao atualizar avatar: boom", overlay.visibility to toast)
    }

    // Creating an avatar starts MainActivity first and the external VIEW intent second.
    // nextStartedActivity returns the intents in that order.
    @Test fun createAvatarOpensAvatarMakerThenMain() {
        val c = Robolectric.buildActivity(AvatarunActivity::class.java).setup().get()
        c.findViewById<View>(R.id.createBtn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
        val view = shadowOf(c).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://avaturn.me/", view.action to view.dataString)
    }
}
