/*
 * Moves the signed-in user's companies between Firestore and local CompanyStorage, and reports
 * results through success and error callbacks because every Firestore call completes
 * asynchronously. Listing and joining work on the per-user index under
 * user-companies/{uid}/companies. downloadCompany builds a full company from three collections
 * (companies, company-npcs and company-writs), nests the npcs and writs into one JSON object,
 * stores it and then publishes it to AppData.company. The uid comes from AppData.user, so
 * loadCompanies and addCompany return without calling either callback while AppData.user is null.
 */
package com.calmeto.liveplanet.repository

import android.content.Context
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.firebase.FirebaseProvider
import com.calmeto.liveplanet.storage.CompanyStorage
import org.json.JSONArray
import org.json.JSONObject

class CompanyRepository(
    private val context: Context
) {
    /**
     * Local persistence for companies; downloadCompany writes to it and deleteCompany removes
     * entries from it.
     */
    private val companyStorage = CompanyStorage(context)
    fun loadCompanies(
        onSuccess: (List<JSONObject>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // When AppData.user is null the method ends here, and neither onSuccess nor onError is
        // invoked.
        val uid = AppData.user?.getString("uid") ?: return
        FirebaseProvider.firestore
            .collection("user-companies")
            .document(uid)
            .collection("companies")
            .get()
            .addOnSuccessListener { result ->
                val list = mutableListOf<JSONObject>()
                // Each entry holds only the index document's raw fields, with no document id
                // added; entries written by addCompany carry the id in their companyId field.
                for (doc in result) {
                    list.add(documentToJson(doc))
                }
                onSuccess(list)
            }
            .addOnFailureListener { onError(it) }
    }
    /**
     * Runs dependent reads in sequence: the company document, then its npcs, then its writs. Only
     * after all of them succeed does it save the merged JSON and assign AppData.company. No
     * callback reports completion, so callers see the result only through storage or
     * AppData.company.
     */
    fun downloadCompany(
        companyId: String
    ) {
        FirebaseProvider.firestore
            .collection("companies")
            .document(companyId)
            .get()
            .addOnSuccessListener { doc ->
                if (!doc.exists())
                    // A missing company document stops the chain here, and storage and
                    // AppData.company stay unchanged.
                    return@addOnSuccessListener
                val companyJson = JSONObject(doc.data ?: mapOf<String, Any>())
                // The document id is copied into dbId, replacing any dbId value that came from the
                // document's data.
                companyJson.put("dbId", doc.id)
                // Writs are requested only after the npcs arrive, and both arrays end up as fields
                // of the same companyJson.
                loadCompanyNpcs(
                    companyId,
                    onSuccess = { npcs ->
                        companyJson.put("npcs", npcs)
                        FirebaseProvider.firestore
                            .collection("company-writs")
                            .document(companyId)
                            .collection("writs")
                            .get()
                            .addOnSuccessListener { result ->

                                val writs = JSONArray()

                                result.documents.forEach { doc ->

                                    val writ = JSONObject(doc.data ?: hashMapOf<String, Any>())

                                    // Like each npc, each writ keeps its document id under id,
                                    // which replaces any id field stored in its data.
                                    writ.put("id", doc.id)

                                    writs.put(writ)
                                }

                                companyJson.put("writs", writs)
                                companyStorage.saveCompany(
                                    companyId = companyId,
                                    companyJson = companyJson
                                )
                                // AppData.company is assigned only after saveCompany has returned
                                // with the complete object that includes npcs and writs.
                                AppData.company = companyJson
                            }.addOnFailureListener {  }
                    },
                    onError = {

                    }
                )
            }
            .addOnFailureListener {

            }
    }
    /**
     * Removes the company from the user's remote index and from local storage. The local delete
     * runs right after the remote delete is issued, without waiting for its outcome, and no result
     * is reported to the caller.
     */
    fun deleteCompany(
        companyId: String,
        uid: String
    ) {
        FirebaseProvider.firestore
            .collection("user-companies")
            .document(uid)
            .collection("companies")
            .document(companyId)
            .delete()
        companyStorage.deleteCompany(companyId = companyId)
    }
    /**
     * Reads company-npcs/{companyId}/npcs and returns a JSONArray whose elements are each
     * document's fields plus its id under id; an empty collection yields an empty array, not an
     * error.
     */
    private fun loadCompanyNpcs(
        companyId: String,
        onSuccess: (JSONArray) -> Unit,
        onError: (Exception) -> Unit
    ) {
        FirebaseProvider.firestore
            .collection("company-npcs")
            .document(companyId)
            .collection("npcs")
            .get()
            .addOnSuccessListener { result ->
                val npcs = JSONArray()
                result.documents.forEach { doc ->
                    val npc = JSONObject(
                        doc.data ?: hashMapOf<String, Any>()
                    )
                    npc.put("id", doc.id)
                    npcs.put(npc)
                }
                onSuccess(npcs)
            }
            .addOnFailureListener {
                onError(it)
            }
    }
    /**
     * A QueryDocumentSnapshot always has a non-null data map, so unlike the DocumentSnapshot
     * conversions no fallback map is needed here.
     */
    private fun documentToJson(doc: QueryDocumentSnapshot): JSONObject {
        val data = doc.data
        return JSONObject(data)
    }

    /**
     * Joins a company by code in three chained steps. First it finds a company whose dbId equals
     * the uppercased name ("abc1" becomes "ABC1"). Next it checks that the user has a worker
     * document in that company. Finally it writes the user's index entry. Each step runs only if
     * the previous one succeeded, and any failure reaches onError as a message string.
     */
    fun addCompany(
        companyName: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val uid = AppData.user?.getString("uid") ?: return

        FirebaseProvider.firestore
            .collection("companies")
            .whereEqualTo("dbId", companyName.uppercase())
            .limit(1)
            .get()
            .addOnSuccessListener { companiesSnapshot ->

                if (companiesSnapshot.isEmpty) {
                    onError("Company not found")
                    return@addOnSuccessListener
                }

                // Because of limit(1) at most one matching company is read, and its document id
                // becomes the key used for the worker check and the index entry.
                val companyDoc = companiesSnapshot.documents.first()
                val companyId = companyDoc.id

                FirebaseProvider.firestore
                    .collection("company-workers")
                    .document(companyId)
                    .collection("workers")
                    .document(uid)
                    .get()
                    .addOnSuccessListener { workerDoc ->

                        if (!workerDoc.exists()) {
                            onError("You are not registered in this company")
                            return@addOnSuccessListener
                        }

                        // A missing name or thumbnail is stored as an empty string, so the index
                        // entry always has all three keys.
                        val userCompanyData = hashMapOf(
                            "companyId" to companyId,
                            "name" to (companyDoc.getString("name") ?: ""),
                            "thumbnail" to (companyDoc.getString("thumbnail") ?: "")
                        )

                        // set replaces any existing entry under this companyId, so joining the
                        // same company twice leaves a single index document.
                        FirebaseProvider.firestore
                            .collection("user-companies")
                            .document(uid)
                            .collection("companies")
                            .document(companyId)
                            .set(userCompanyData)
                            .addOnSuccessListener {
                                onSuccess()
                            }
                            .addOnFailureListener { e ->

                                onError(e.localizedMessage ?: "Unknown error")
                            }
                    }
                    .addOnFailureListener { e ->

                        onError(e.localizedMessage ?: "Unknown error")
                    }

            }
            .addOnFailureListener { e ->

                onError(e.localizedMessage ?: "Unknown error")
            }
    }
}
