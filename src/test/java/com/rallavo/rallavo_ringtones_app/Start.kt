package com.rallavo.rallavo_ringtones_app

import android.provider.ContactsContract
import com.android.providers.contacts.ContactsProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric creates MainActivity as a phone would, then this plays the Dart side with
 * the calls in the file named by the system property `calls`, one a line:
 * `<channel> <method> [arguments as JSON]`, or `contact ["name", "number", ...]` to add a contact.
 * It prints one line a call: the reply, the error, `not implemented` or `no reply yet`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun plain(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        else -> value
    }

    @Test
    fun run() {
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val words = line.trim().split(" ", limit = 3)
            if (words[0] == "contact") {
                val fields = plain(JSONArray(line.trim().substringAfter(" "))) as List<*>
                contacts.addContact(fields[0] as String, *fields.drop(1).map { it as String }.toTypedArray())
                continue
            }
            val arguments = words.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
            println("${words[0]} ${words[1]} -> ${dart.call(words[0], words[1], arguments).text}")
        }
    }
}
