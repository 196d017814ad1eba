/*
 * Saves and deletes a company's JSON as one file per companyId under filesDir/companies.
 */
package com.calmeto.liveplanet.storage

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * A company's offline copy is filesDir/companies/{companyId}.json, beside the rooms.
 */
class CompanyStorage(private val context: Context) {

    private fun companyFile(companyId: String) = File(context.filesDir, "companies/$companyId.json")

    fun saveCompany(companyId: String, companyJson: JSONObject) {
        val file = companyFile(companyId)
        // The companies directory may not exist on the first save, so it is created before the
        // write.
        file.parentFile?.mkdirs()
        file.writeText(companyJson.toString())
    }

    /**
     * Deleting a file that is not there does nothing, and the Boolean result is ignored.
     */
    fun deleteCompany(companyId: String) {
        companyFile(companyId).delete()
    }
}
