/*
 * Lets a signed-in user replace their avatar. A picked file is uploaded to Firebase Storage, its
 * download URL is saved in the user's Firestore document, and a web page inside a WebView is told
 * to process it. onCreate wires the views, sets up the WebView, adds AvatarBridge under the name
 * AndroidAvatar and loads the avatar page with the user's uid. The update button works only once
 * that page has finished loading. The picker result drives uploadAvatarToFirebase, which chains
 * into updateUserAvatar and startAvatarProcessing, while the page reports back through
 * AvatarBridge to update loadingText and, on success, reload the user and redraw the preview.
 * AppData.user is shared state: it is read for the uid and avatar URL, and it is patched or
 * replaced after saves.
 */
package com.calmeto.liveplanet.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.calmeto.liveplanet.R
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.firebase.FirebaseProvider
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

class AvatarActivity : AppCompatActivity() {
   /**
    * Set from the picker result before the upload starts; sendAvatarToWebView returns early while
    * it is null.
    */
   private var avatarUri: Uri? = null
   private lateinit var avatarPreview: ImageView

    /**
     * Becomes true in onPageFinished and is never reset to false. The update button refuses to
     * open the picker until then, so any upload also implies that the uid check in onCreate has
     * passed.
     */
    private var webViewReady =
        false

   private lateinit var loadingOverlay: View
   private lateinit var loadingText: TextView

    private lateinit var webView: WebView

    /**
     * onCreate appends the uid to this URL as a query parameter, and isAvatarPageOrigin compares
     * permission-request origins against its scheme, host and port.
     */
    private val avatarPageUrl =
        "https://app.example/avatar"

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. OpenDocument returns null when the user backs out,
     * which only shows a toast and never shows the overlay.
     */
    private val pickAvatarLauncher =
        registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri == null) {
                Toast.makeText(
                    this,
                    "Nenhum arquivo selecionado",
                    Toast.LENGTH_SHORT
                ).show()
                return@registerForActivityResult
            }

            avatarUri = uri
            // The overlay stays visible until a failure handler, processingSuccess or
            // processingError hides it.
            showLoading()
            loadingText.text ="Preparando arquivo pra ser processado.."

            Log.d(
                "AVATAR_FILE",
                "Avatar escolhido: $uri"
            )
            uploadAvatarToFirebase(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar)
        val createAvatar =
            findViewById<Button>(R.id.createAvatarButton)
        loadingText =
            findViewById(R.id.loadingText)

        avatarPreview =
            findViewById(R.id.avatarPreview)
        // Starts a background download of the stored avatar image; it returns at once when the
        // user has no avatar value.
        loadAvatarPreview()

        loadingOverlay =
            findViewById(R.id.loadingOverlay)

        createAvatar.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    AvatarunActivity::class.java
                )
            )
        }
        val updateAvatar =
            findViewById<Button>(R.id.updateAvatarButton)
        updateAvatar.setOnClickListener {
            if (!webViewReady) {
                Toast.makeText(
                    this,
                    "Preparando sistema de avatar...aguarde para tentar de novo",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            openAvatarPicker()
        }
        webView = findViewById(R.id.avatarWebView)
        // Layout params are in pixels, so this fixes the WebView at 2048 by 2048 pixels whatever
        // size the layout file gives it; requestLayout makes the new size take effect.
        val params =
            webView.layoutParams
        params.width = 2048
        params.height = 2048
        webView.layoutParams = params
        webView.requestLayout()


        // The WebView can give the page camera access only if the app itself holds CAMERA, so the
        // permission is requested up front with request code 100; page loading does not wait for
        // the answer.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                100
            )
        }

        // JavaScript must be on for evaluateJavascript and the AndroidAvatar bridge to work; media
        // may autoplay without a user gesture; zoom is off and the page is laid out in a wide
        // viewport scaled to fit.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture =
                false
            javaScriptCanOpenWindowsAutomatically =
                true

            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            useWideViewPort = true
            loadWithOverviewMode = true

            setSupportMultipleWindows(true)
        }

        webView.webViewClient =
            object : WebViewClient() {

                // Runs once the main page finishes loading, which unlocks the update button and
                // tells the user so.
                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {
                    super.onPageFinished(
                        view,
                        url
                    )

                    webViewReady =
                        true

                    Toast.makeText(
                        applicationContext,
                        "Atualizar avatar disponivel",
                        Toast.LENGTH_SHORT
                    ).show()

                    Log.d(
                        "AVATAR_FILE",
                        "Page loaded: $url"
                    )
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {

                // Grants every resource the page asks for only when the request comes from the
                // avatar page's origin; any other origin is denied. The answer is given on the UI
                // thread.
                override fun onPermissionRequest(
                    request: PermissionRequest
                ) {

                    runOnUiThread {
                        if (isAvatarPageOrigin(request.origin)) {
                            request.grant(
                                request.resources
                            )
                        } else {
                            request.deny()
                        }
                    }
                }
            }

        val user =
            AppData.user

        val uid =
            user?.optString("uid") ?: ""

        // A missing user or missing uid yields an empty string, and a blank uid closes the
        // activity before the bridge is added or the page is loaded.
        if (uid.isBlank()) {

            finish()

            return
        }

        val url =
            "$avatarPageUrl?uid=$uid"

        // The page calls the AvatarBridge methods through window.AndroidAvatar; only methods
        // marked @JavascriptInterface can be reached from script.
        webView.addJavascriptInterface(
            AvatarBridge(),
            "AndroidAvatar"
        )

        webView.loadUrl(url)
    }

    /**
     * webView is assigned before the uid check in onCreate, so it is initialized here even when
     * onCreate returned early.
     */
    override fun onDestroy() {

        webView.stopLoading()

        webView.destroy()

        super.onDestroy()
    }

    private fun sendAvatarToWebView() {
        val uri = avatarUri ?: return
        try {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }

            if (bytes == null) {
                Log.e("AVATAR_FILE", "Could not read avatar")

                return
            }
            Log.d("AVATAR_FILE", "Avatar size: ${bytes.size}" )
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            Log.d("AVATAR_FILE", "Base64 size: ${base64.length}")

            val js = """
            window.loadAvatarFromAndroid(
                '$base64'
            );
            """.trimIndent()
            webView.evaluateJavascript(js) { result ->
                loadingText.text ="Arquivo subindo pra nuvem.."
                Log.d("AVATAR_FILE", "JS result: $result")
            }
        } catch (e: Exception) {
            Log.e("AVATAR_FILE", "Error sending avatar", e)
        }
    }

    private fun isAvatarPageOrigin(origin: Uri?): Boolean {
        val page = Uri.parse(avatarPageUrl)
        return origin != null &&
            origin.scheme.equals(page.scheme, ignoreCase = true) &&
            origin.host.equals(page.host, ignoreCase = true) &&
            origin.port == page.port
    }

    /**
     * Accepts any MIME type; the chosen file is uploaded unchanged under the name model.glb.
     */
    private fun openAvatarPicker() {
        pickAvatarLauncher.launch(
            arrayOf("*/*")
        )
    }

    private fun showLoading() {
        loadingOverlay.visibility =
            View.VISIBLE
    }

    private fun hideLoading() {
        loadingOverlay.visibility =
            View.GONE
    }

    // Shows only the top-left tile (1/8 of width and height) of the avatar image.
    private fun showFirstAvatarTile(bitmap: Bitmap) {
        // Integer division rounds down, so a 1000 by 600 bitmap yields a 125 by 75 tile cut from
        // its top-left corner.
        val width =
            bitmap.width / 8
        val height =
            bitmap.height / 8

        val firstTile =
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                width,
                height
            )

        avatarPreview.setImageBitmap(firstTile)
    }

    private fun loadAvatarPreview() {
        val user =
            AppData.user

        // Falls back to an empty string when there is no user; optString itself also returns an
        // empty string for a missing key.
        val avatarUrl =
            (user?.optString(
                "avatar"
            ) ?: "")

        // A current-millisecond query parameter makes each request URL distinct, so a cache keyed
        // by URL cannot serve an older image.
        val finalUrl =
            "$avatarUrl?t=${System.currentTimeMillis()}"

        if (avatarUrl.isBlank()) {
            return
        }

        // Network I/O runs on a plain background thread because Android disallows it on the main
        // thread. The decoded bitmap is passed back to the UI thread for display, and any
        // exception is only logged.
        thread {
            try {

                val connection =
                    URL(finalUrl)
                        .openConnection()

                connection.connect()

                val inputStream =
                    connection.getInputStream()

                val bitmap =
                    BitmapFactory.decodeStream(
                        inputStream
                    )

                inputStream.close()

                // decodeStream gives null for data that is not an image; the preview then stays
                // as it is.
                if (bitmap != null) {
                    runOnUiThread {
                        showFirstAvatarTile(bitmap)
                    }
                }
            } catch (e: Exception) {
                Log.e(
                    "AVATAR_PREVIEW",
                    "Erro ao carregar avatar",
                    e
                )
            }
        }
    }

    /**
     * Copies the document's top-level fields into a JSONObject; a document with no data gives an
     * empty object.
     */
    private fun documentToJson(document: DocumentSnapshot): JSONObject {
        val map = HashMap<String, Any?>()
        document.data?.forEach { (k, v) -> map[k] = v }
        return JSONObject(map)
    }

    /**
     * Re-fetches users/<uid>, replaces AppData.user with the result, and then redraws the preview
     * from the refreshed data. A missing document leaves AppData.user untouched and only shows a
     * toast.
     */
    private fun reloadUser() {

        // Throws if the user was cleared; getString likewise throws a JSONException when uid is
        // absent.
        val user =
            AppData.user!!

        val uid =
            user.getString("uid")

        FirebaseProvider.firestore
            .collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { doc ->

                if (!doc.exists()) {

                    Toast.makeText(
                        this,
                        "Usuário não encontrado",
                        Toast.LENGTH_SHORT
                    ).show()

                    return@addOnSuccessListener
                }

                AppData.user =
                    documentToJson(doc)

                loadAvatarPreview()
            }
    }
    /**
     * Uploads the picked file to userprofile/<uid>/model.glb, so each new upload replaces the
     * previous one at the same path.
     */
    private fun uploadAvatarToFirebase(
        avatarUri: Uri
    ) {

        // Reached only after the page has loaded, which in turn requires a non-blank uid in
        // onCreate.
        val user = AppData.user!!

        val uid =
            user.getString("uid")

        val storage =
            FirebaseStorage.getInstance()

        val storageRef =
            storage.reference.child(
                "userprofile/$uid/model.glb"
            )

        // Progress is a whole percentage: 512 of 2048 bytes gives 100 * 512 / 2048 = 25.
        // Multiplying first, in Long, keeps precision, and an unknown total of 0 or less shows 0
        // instead of dividing by zero.
        storageRef.putFile(avatarUri)
            .addOnProgressListener { taskSnapshot ->

                val progress =
                    if (taskSnapshot.totalByteCount > 0) {

                        (100L *
                                taskSnapshot.bytesTransferred /
                                taskSnapshot.totalByteCount)
                    } else {
                        0L
                    }

                runOnUiThread {

                    loadingText.text =
                        "Enviando avatar... $progress%"
                }
            }
            .addOnSuccessListener {

                runOnUiThread {

                    loadingText.text =
                        "Processando avatar..."

                    // Two things start here without a fixed order between them. One is fetching
                    // the download URL, which leads to updateUserAvatar and then
                    // startAvatarProcessing. The other is the processAvatarFromCloud call below.
                    storageRef.downloadUrl
                        .addOnSuccessListener { downloadUri ->

                            updateUserAvatar(
                                uid,
                                downloadUri.toString()
                            )
                        }
                        .addOnFailureListener {

                            showSaveError()
                        }

                    // The existence check stops the script from failing when the page does not
                    // define processAvatarFromCloud; no result callback is needed.
                    val js = """
                                if (window.processAvatarFromCloud) {
                                    window.processAvatarFromCloud();
                                }
                            """.trimIndent()

                    webView.evaluateJavascript(
                        js,
                        null
                    )
                }
            }
            .addOnFailureListener { e ->

                Log.e(
                    "AVATAR_UPLOAD",
                    "Erro no upload",
                    e
                )

                runOnUiThread {

                    hideLoading()

                    Toast.makeText(
                        this,
                        "Erro ao enviar avatar",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Writes only the avatarUrl field of users/<uid>. A Firestore update fails when the document
     * does not exist, and that failure ends in showSaveError.
     */
    private fun updateUserAvatar(
        uid: String,
        finalUrl: String
    ) {

        FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .update(
                "avatarUrl",
                finalUrl
            )
            .addOnSuccessListener {

                Log.d(
                    "AVATAR_UPLOAD",
                    "Usuário atualizado no Firestore"
                )
                // Patches the cached user in place so that later reads of avatarUrl see the new
                // value without a reload.
                AppData.user?.put(
                    "avatarUrl",
                    finalUrl
                )

                runOnUiThread {

                    loadingText.text =
                        "Criando versão 2D..."

                    // Processing starts only after the Firestore write has succeeded.
                    startAvatarProcessing()
                }
            }
            .addOnFailureListener {

                showSaveError()
            }
    }

    /**
     * Shared failure path for the download-URL lookup and the Firestore write: it hides the
     * overlay and shows a long toast.
     */
    private fun showSaveError() {
        runOnUiThread {

            hideLoading()

            Toast.makeText(
                this,
                "Erro ao salvar avatar",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    /**
     * Calls the page's loadAvatarFromAndroid with no argument. The callback runs on the UI thread
     * after the script is evaluated and receives its result as a JSON string.
     */
    private fun startAvatarProcessing() {
        val js = """
        window.loadAvatarFromAndroid();
    """.trimIndent()

        webView.evaluateJavascript(js) { result ->
            loadingText.text ="Processando imagens na nuvem.."

            Log.d("AVATAR_FILE", "JS result: $result")
        }
    }

    /**
     * The page's JavaScript calls these methods on a WebView background thread, not the UI thread,
     * so each method posts its view changes through runOnUiThread. It is an inner class so it can
     * reach the activity's views and helpers.
     */
    inner class AvatarBridge {

        /**
         * Final step of the flow: hides the overlay and reloads the user from Firestore so the
         * preview can show the new avatar.
         */
        @JavascriptInterface
        fun processingSuccess() {

            Log.d(
                "AVATAR_BRIDGE",
                "Processamento concluído!"
            )

            runOnUiThread {

                hideLoading()

                reloadUser()

                Toast.makeText(
                    this@AvatarActivity,
                    "Avatar atualizado com sucesso!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Changes only the status text; the overlay stays up until processingSuccess or
         * processingError.
         */
        @JavascriptInterface
        fun uploadSuccess() {

            Log.d(
                "AVATAR_BRIDGE",
                "Upload concluído!"
            )

            runOnUiThread {
                loadingText.text =
                    "Upload feito, aguarde processamento!"
            }

        }

        /**
         * A numeric string such as 42 shows "Upload em 42%", and the words analyse, stop, walk and
         * sit each show their own status. Any other value leaves the text unchanged.
         */
        @JavascriptInterface
        fun updateProgress(progress: String) {

            runOnUiThread {
                val value =
                    progress.toIntOrNull()

                if (value != null) {
                    loadingText.text ="Upload em $progress%"
                    return@runOnUiThread
                }
                if (progress == "analyse") {
                    loadingText.text ="Estamos analizando seu novo avatar...aguarde.."
                    return@runOnUiThread
                }
                if (progress == "stop"){
                    loadingText.text="Estamos criando avatar parado.."
                    return@runOnUiThread
                }
                if (progress == "walk"){
                    loadingText.text="Estamos criando avatar andando.."
                    return@runOnUiThread
                }
                if (progress == "sit"){
                    loadingText.text="Estamos criando avatar sentado.."
                    return@runOnUiThread
                }
            }
        }

        /**
         * Ends the loading state and shows the page's message to the user; nothing is retried.
         */
        @JavascriptInterface
        fun processingError(
            message: String
        ) {

            Log.e(
                "AVATAR_BRIDGE",
                "Erro: $message"
            )

            runOnUiThread {

                hideLoading()

                Toast.makeText(
                    this@AvatarActivity,
                    "Erro ao atualizar avatar: $message",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
