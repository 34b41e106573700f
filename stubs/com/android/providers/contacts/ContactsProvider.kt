// Stand-in for the phone's contacts provider (content://com.android.contacts), which the host here
// does not have. It keeps contacts and their numbers in an in-memory SQLite database and answers
// only what MainActivity asks: the contact list, a contact's numbers, the lookup by number, and the
// custom ringtone set on a contact's lookup URI. The start and the tests register it with
// Robolectric.setupContentProvider and add contacts with addContact.
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import java.util.UUID

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE contacts (${Contacts._ID} INTEGER PRIMARY KEY, ${Contacts.DISPLAY_NAME} TEXT, " +
                "${Contacts.HAS_PHONE_NUMBER} INTEGER, ${Contacts.LOOKUP_KEY} TEXT, ${Contacts.CUSTOM_RINGTONE} TEXT)"
        )
        db.execSQL("CREATE TABLE phones (${Phone.CONTACT_ID} INTEGER, ${Phone.NUMBER} TEXT)")
        return true
    }

    fun addContact(name: String, vararg numbers: String): Long {
        val id = db.insert("contacts", null, ContentValues().apply {
            put(Contacts.DISPLAY_NAME, name)
            put(Contacts.HAS_PHONE_NUMBER, if (numbers.isEmpty()) 0 else 1)
            put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString())
        })
        for (number in numbers) {
            db.insert("phones", null, ContentValues().apply {
                put(Phone.CONTACT_ID, id)
                put(Phone.NUMBER, number)
            })
        }
        return id
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? = when (uri.pathSegments[0]) {
        "contacts" -> db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder)
        "data" -> db.query("phones", projection, selection, selectionArgs, null, null, sortOrder)
        "phone_lookup" -> {
            val found = MatrixCursor(arrayOf(Contacts._ID, Contacts.LOOKUP_KEY))
            db.rawQuery(
                "SELECT c.${Contacts._ID}, c.${Contacts.LOOKUP_KEY}, p.${Phone.NUMBER} FROM contacts c " +
                    "JOIN phones p ON p.${Phone.CONTACT_ID} = c.${Contacts._ID}", null
            ).use { rows ->
                while (rows.moveToNext()) {
                    if (PhoneNumberUtils.compare(rows.getString(2), uri.lastPathSegment)) {
                        found.addRow(arrayOf<Any>(rows.getLong(0), rows.getString(1)))
                    }
                }
            }
            found
        }
        else -> null
    }

    /** On a lookup URI (contacts/lookup/<key>/<id>) only CUSTOM_RINGTONE is kept; other keys are ignored. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (key, id) = uri.pathSegments.takeLast(2)
        val ringtone = ContentValues().apply { put(Contacts.CUSTOM_RINGTONE, values?.getAsString(Contacts.CUSTOM_RINGTONE)) }
        return db.update("contacts", ringtone, "${Contacts._ID} = ? AND ${Contacts.LOOKUP_KEY} = ?", arrayOf(id, key))
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
