/*
 * Shows an edge-to-edge screen whose button opens an external avatar web page through ACTION_VIEW
 * and also launches MainActivity.
 */
package com.calmeto.liveplanet.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.calmeto.liveplanet.MainActivity
import com.calmeto.liveplanet.R

class AvatarunActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_avatarun)
        // Pads the root view by the system-bar insets so edge-to-edge content is not drawn under
        // the status and navigation bars. Returning the insets leaves them unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        val createBtn=findViewById<Button>(R.id.createBtn)
            // Both activities are started in turn, and this one is not finished, so it stays on
            // the back stack.
            createBtn.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://avaturn.me/"))
                startActivity(intent)
                val intent2 = Intent(this, MainActivity::class.java)
                startActivity(intent2)
            }

    }
}
