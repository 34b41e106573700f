package com.rallavo.rallavo_ringtones_app

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import com.android.providers.contacts.ContactsProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity)
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val tone = File(activity.cacheDir, "tone.mp3").apply { writeBytes(byteArrayOf(73, 68, 51, 1, 2, 3)) }
    private val defaults = listOf(
        "allCall" to RingtoneManager.TYPE_RINGTONE,
        "allAlarm" to RingtoneManager.TYPE_ALARM,
        "allNotification" to RingtoneManager.TYPE_NOTIFICATION
    )

    private fun call(method: String, arguments: Any? = null) = dart.call("sp/requestNativePermission", method, arguments)

    private fun setRingtone(path: String, type: String, phone: String = "") =
        call("setRingtone", listOf(path, "My tone", type, phone)).value

    private fun bytesOf(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun startedUri() = shadowOf(activity).nextStartedActivity.dataString

    private fun returnToApp() = controller.pause().stop().restart().start().resume()

    @Test
    fun startsWithBothChannelsAnswering() {
        assertEquals(true, call("validateIfFileExist", listOf(tone.path)).value)
        assertEquals(false, call("validateIfFileExist", listOf(tone.path + ".gone")).value)
        assertEquals(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
            call("getDownloadExternalStoragePublicDirectory").value
        )
        assertEquals("not implemented", dart.call("sp/launch_store", "rate").text)
    }

    @Test
    fun setRingtoneMakesTheNewRowTheDefaultOfItsType() {
        for ((type, kind) in defaults) {
            assertEquals(true, setRingtone(tone.path, type))
            val row = RingtoneManager.getActualDefaultRingtoneUri(activity, kind)
            assertArrayEquals(tone.readBytes(), bytesOf(row))
            activity.contentResolver.query(row, arrayOf(MediaStore.MediaColumns.TITLE), null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals("My tone", it.getString(0))
            }
        }
    }

    @Test
    fun setRingtoneWithAnUnknownTypeOrAMissingFileChangesNoDefault() {
        assertEquals(true, setRingtone(tone.path, "allContacts"))
        assertEquals(false, setRingtone(File(activity.cacheDir, "gone.mp3").path, "allCall"))
        for ((_, kind) in defaults) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, kind))
        }
    }

    @Test
    fun contactsAreListedAndTakeARingtone() {
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        assertEquals(emptyList<String>(), call("requestContactList").value)
        val ann = contacts.addContact("Ann", "555 0101", "555 0102")
        contacts.addContact("Bob", "555 0201")
        contacts.addContact("Cy")
        assertEquals(
            listOf(
                """{"key":"Ann","value":"555 0101"}""",
                """{"key":"Ann","value":"555 0102"}""",
                """{"key":"Bob","value":"555 0201"}"""
            ),
            call("requestContactList").value
        )

        assertEquals(true, setRingtone(tone.path, "allContact", "5550101"))
        val uri = ContactsContract.Contacts.CONTENT_URI
        activity.contentResolver.query(uri, null, "_id = ?", arrayOf(ann.toString()), null)!!.use {
            assertTrue(it.moveToFirst())
            val ringtone = it.getString(it.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE))
            assertTrue(ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()))
            assertArrayEquals(tone.readBytes(), bytesOf(Uri.parse(ringtone)))
        }
        assertEquals(false, setRingtone(tone.path, "allContact", "999"))
    }

    @Test
    fun contactsPermissionNeedsBoth() {
        val both = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        val reply = call("requestPermissionReadContacts")
        assertFalse(reply.answered)
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(both, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(102, both, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(1, reply.value)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        assertEquals(1, call("requestPermissionReadContacts").value)
    }
}
