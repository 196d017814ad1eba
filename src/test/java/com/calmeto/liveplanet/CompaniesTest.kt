/*
 * Covers linking a user to a company and opening it, through CompanyRepository, MainActivity's
 * company list and its add dialog, and RoomListActivity. Each test seeds its own companies,
 * company-workers and user-companies documents under a per-run id, then checks the Firestore link,
 * the local JSON copy, AppData.company and the activity that starts next.
 */
package com.calmeto.liveplanet

import android.content.Intent
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calmeto.liveplanet.activities.RoomListActivity
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.fragments.*
import com.calmeto.liveplanet.repository.CompanyRepository
import com.calmeto.liveplanet.storage.CompanyStorage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CompaniesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uid = signedInUser()
    // The nanoTime suffix keeps each test's documents apart from those of other tests.
    private val id = "co${System.nanoTime()}"
    // For example, id "co42" gives the code "ACMECO42", which is what a user types to add the
    // company.
    private val dbId = "ACME$id".uppercase()
    private fun link() = db.collection("user-companies").document(uid).collection("companies").document(id)

    // Only when worker is true does the user get a membership document, which decides whether
    // adding the company is allowed.
    private fun company(worker: Boolean) {
        db.collection("companies").document(id).set(mapOf("dbId" to dbId, "name" to "Acme", "thumbnail" to "t.png"))
        if (worker) db.collection("company-workers").document(id).collection("workers").document(uid).set(mapOf("uid" to uid))
    }

    // Holds "ok" on success or the error text on failure. It stays null if neither callback has
    // run once the looper is idle.
    private fun add(name: String): String? {
        var result: String? = null
        CompanyRepository(app).addCompany(name, { result = "ok" }, { result = it })
        idle()
        return result
    }

    // Measuring and laying out the list forces the RecyclerView to create its rows, so childCount
    // counts them.
    private fun rows(main: MainActivity): RecyclerView = main.findViewById<RecyclerView>(R.id.recyclerCompanies)
        .apply { measure(0, 0); layout(0, 0, 1000, 2000) }

    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test fun listShowsLinkedCompanies() {
        link().set(mapOf("companyId" to id, "name" to "Acme", "thumbnail" to ""))
        val r = rows(openMain())
        assertEquals(1, r.childCount)
        assertEquals("Acme", r.getChildAt(0).findViewById<TextView>(R.id.textCompanyName).text.toString())
    }

    @Test fun addUnknownCompanyFails() = assertEquals("Company not found", add("nope$id"))

    @Test fun addCompanyWhereNotWorkerFails() {
        company(worker = false)
        assertEquals("You are not registered in this company", add(dbId))
        assertFalse(link().get().result.exists())
    }

    @Test fun addCompanyWritesLink() {
        company(worker = true)
        assertEquals("ok", add(dbId))
        assertEquals(mapOf("companyId" to id, "name" to "Acme", "thumbnail" to "t.png"), link().get().result.data)
    }

    private fun dialogAdd(main: MainActivity, name: String) {
        main.findViewById<View>(R.id.buttonAddCompany).performClick()
        idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth-first and uses the first EditText it finds,
        // without knowing the field's id.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(d.window!!.decorView)!!.setText(name)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun dialogAddsLowerCaseNameAndReloads() {
        company(worker = true)
        val main = openMain()
        // Entering the code in lower case still finds the company that was stored in upper case.
        dialogAdd(main, dbId.lowercase())
        assertEquals("Company added", ShadowToast.getTextOfLatestToast())
        assertEquals(1, rows(main).childCount)
    }

    @Test fun dialogIgnoresBlankName() {
        val main = openMain()
        dialogAdd(main, "   ")
        // A blank name produces no toast at all, neither success nor error.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun openCompanyDownloadsItAndStartsRoomList() {
        company(worker = true)
        link().set(mapOf("companyId" to id, "name" to "Acme", "thumbnail" to ""))
        // One NPC and one writ are seeded so the saved file can be checked for both arrays.
        db.collection("company-npcs").document(id).collection("npcs").document("n1").set(mapOf("name" to "Bob"))
        db.collection("company-writs").document(id).collection("writs").document("w1").set(mapOf("title" to "W"))
        val main = openMain()
        rows(main).getChildAt(0).performClick()
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(RoomListActivity::class.java.name to id, started.component!!.className to started.getStringExtra("companyId"))
        val saved = JSONObject(File(app.filesDir, "companies/$id.json").readText())
        // Each subcollection document is saved with its document id under "id", here "n1" and
        // "w1".
        assertEquals("n1", saved.getJSONArray("npcs").getJSONObject(0).getString("id"))
        assertEquals("w1", saved.getJSONArray("writs").getJSONObject(0).getString("id"))
        // The thumbnail comes from the companies document, not from the link's empty value.
        assertEquals("t.png", AppData.company!!.getString("thumbnail"))
        assertEquals(1, AppData.company!!.getJSONArray("writs").length())
    }

    private fun roomList(companyId: String) = Robolectric.buildActivity(RoomListActivity::class.java,
        Intent(app, RoomListActivity::class.java).putExtra("companyId", companyId)).setup().get().also { idle() }

    @Test fun roomListActivityPicksFragmentByCompany() {
        // The id "LIVETOUR" gets RoomListFragment, and any other company id gets
        // CompanyRoomListFragment.
        assertTrue(roomList("LIVETOUR").supportFragmentManager.findFragmentById(R.id.fragmentContainer) is RoomListFragment)
        assertTrue(roomList(id).supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CompanyRoomListFragment)
    }

    // Deleting must clear both the Firestore link and filesDir/companies/{id}.json, then go back
    // to MainActivity.
    @Test fun removeCompanyDeletesLinkAndLocalCopy() {
        link().set(mapOf("companyId" to id, "name" to "Acme"))
        CompanyStorage(app).saveCompany(id, JSONObject())
        val a = roomList(id)
        a.findViewById<View>(R.id.btnDelete).performClick()
        idle()
        assertFalse(link().get().result.exists())
        assertFalse(File(app.filesDir, "companies/$id.json").exists())
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
