package com.calmeto.liveplanet

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * The start. There is no device here: Robolectric is the app's host. It brings the app up as its
 * manifest declares it (LivePlanetApplication, then the launcher activity) with the seed data of
 * stubs/seed, signs in with the seed account as a user would and prints what each screen shows.
 * Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        System.setProperty("firebase.stub.seed", "stubs/seed/seed.json")
        System.setProperty("firebase.stub.storage", "stubs/seed/storage")

        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val login = Robolectric.buildActivity(launcher, launch).setup().get()
        show(login)

        login.findViewById<EditText>(R.id.loginEmail).setText("ana@liveplanet.test")
        login.findViewById<EditText>(R.id.loginPassword).setText("senha123")
        login.findViewById<View>(R.id.loginButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(login).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else null
        val text = (view as? TextView)?.let { it.text.ifEmpty { it.hint ?: "" } }
        if (id != null || !text.isNullOrEmpty()) {
            println("$indent${view.javaClass.simpleName} ${id ?: ""} ${text ?: ""}".trimEnd())
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), if (id != null) "$indent  " else indent)
        }
    }
}
