/*
 * Loads every contact phone number as a BaseModel named after the contact.
 */
package com.welrovan.smart.android.search.vm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.search.model.BaseModel

/** The contacts' phone numbers, found by the contact's name; each id is the number's tel: uri. */
class ContactsProvider : Provider<BaseModel>() {
    /**
     * Remembers that the last load ran without permission, so shouldReload turns true once the
     * permission is granted.
     */
    private var loadedWithoutPermission = false

    override fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Returns false after a load that had permission, even if the permission was later revoked.
     */
    override fun shouldReload(): Boolean = loadedWithoutPermission && hasPermission(context)

    override suspend fun loadModels(): ArrayList<BaseModel> {
        val contacts = ArrayList<BaseModel>()
        // Set before the early return, so a load without permission leaves an empty list and marks
        // itself for reload.
        loadedWithoutPermission = !hasPermission(context)
        if (loadedWithoutPermission) return contacts
        // The query can return null; use closes the cursor even when reading throws.
        context.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows with a null name or number are skipped rather than added with missing
                // fields.
                val name = cursor.getString(0) ?: continue
                val number = cursor.getString(1) ?: continue
                contacts.add(BaseModel("tel:$number", name))
            }
        }
        return contacts
    }
}
