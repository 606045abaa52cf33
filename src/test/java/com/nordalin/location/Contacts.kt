/*
 * Answers queries in two shapes: a URI whose first path segment is contacts returns its own last
 * segment as the contact ID, and any other URI returns the phone rows of one contact.
 */
package com.nordalin.location

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

/** Plays the device's contacts: contacts 1 and 2 have a phone row, contact 3 has none. */
class Contacts : ContentProvider() {
    private val phones = listOf(arrayOf<Any>("1", "555 0101"), arrayOf<Any>("1", "555 0199"), arrayOf<Any>("2", "555 0102"))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        if (uri.pathSegments[0] == "contacts") {
            MatrixCursor(arrayOf(Phone._ID)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        } else {
            MatrixCursor(arrayOf(Phone.CONTACT_ID, Phone.NUMBER)).apply {
                // A row matches only when the selection is exactly the contact-ID placeholder and
                // its first cell equals the first argument, so contact 3 gets an empty cursor.
                phones.filter { "${Phone.CONTACT_ID} = ?" == selection && it[0] == args!![0] }.forEach { addRow(it) }
            }
        }

    override fun onCreate() = true

    override fun getType(uri: Uri) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
