/*
 * Tests MainActivity as Flutter would drive it: each test starts a fresh activity, sends method
 * calls through Dart, and checks both the reply and its effect on media, settings, contacts,
 * permission requests or started intents. Several calls do not answer at once; the test asserts
 * the reply is still pending, then supplies the permission result or walks the activity back to
 * the foreground, and only then checks the value. JUnit builds a new instance for each test, so
 * the fields below, the tone file included, are fresh every time.
 */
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
    /**
     * setup runs create, start and resume, so configureFlutterEngine has registered the channel
     * handlers before any test sends a call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity)
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * Later checks compare media and contact ringtone content against these bytes, so any copy
     * must keep them exactly.
     */
    private val tone = File(activity.cacheDir, "tone.mp3").apply { writeBytes(byteArrayOf(73, 68, 51, 1, 2, 3)) }
    /**
     * Each pair maps the type string the channel takes to the RingtoneManager type whose default
     * it should change.
     */
    private val defaults = listOf(
        "allCall" to RingtoneManager.TYPE_RINGTONE,
        "allAlarm" to RingtoneManager.TYPE_ALARM,
        "allNotification" to RingtoneManager.TYPE_NOTIFICATION
    )

    /**
     * Every permission, ringtone and contact method shares this channel name; arguments pass
     * through unchanged.
     */
    private fun call(method: String, arguments: Any? = null) = dart.call("sp/requestNativePermission", method, arguments)

    /**
     * The list order is path, title, type, phone; phone stays empty except for a contact ringtone.
     * The result is the reply value, null if nothing answered.
     */
    private fun setRingtone(path: String, type: String, phone: String = "") =
        call("setRingtone", listOf(path, "My tone", type, phone)).value

    private fun bytesOf(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Robolectric removes the intent from the shadow's queue, so each later check sees only the
     * next started activity.
     */
    private fun startedUri() = shadowOf(activity).nextStartedActivity.dataString

    /**
     * Leaving and coming back runs onRestart, onStart and onResume again; replies that wait for
     * the return are answered during this pass.
     */
    private fun returnToApp() = controller.pause().stop().restart().start().resume()

    @Test
    fun startsWithBothChannelsAnswering() {
        assertEquals(true, call("validateIfFileExist", listOf(tone.path)).value)
        assertEquals(false, call("validateIfFileExist", listOf(tone.path + ".gone")).value)
        assertEquals(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
            call("getDownloadExternalStoragePublicDirectory").value
        )
        // The store channel is registered but has no "rate" method, so the reply comes back as not
        // implemented rather than unanswered.
        assertEquals("not implemented", dart.call("sp/launch_store", "rate").text)
    }

    @Test
    fun setRingtoneMakesTheNewRowTheDefaultOfItsType() {
        // Each type must create a new media row holding the tone's bytes and its title, and make
        // that row the default for its kind.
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
        // An unrecognised type still answers true, a missing file answers false, and neither may
        // change any of the three defaults checked below.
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
        // Cy has no number and must be left out, while Ann yields one entry per number, each a
        // JSON string with the name as key.
        contacts.addContact("Cy")
        assertEquals(
            listOf(
                """{"key":"Ann","value":"555 0101"}""",
                """{"key":"Ann","value":"555 0102"}""",
                """{"key":"Bob","value":"555 0201"}"""
            ),
            call("requestContactList").value
        )

        // The lookup compares numbers with PhoneNumberUtils.compare, so "5550101" finds Ann's "555
        // 0101" despite the spaces.
        assertEquals(true, setRingtone(tone.path, "allContact", "5550101"))
        val uri = ContactsContract.Contacts.CONTENT_URI
        activity.contentResolver.query(uri, null, "_id = ?", arrayOf(ann.toString()), null)!!.use {
            assertTrue(it.moveToFirst())
            val ringtone = it.getString(it.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE))
            assertTrue(ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()))
            assertArrayEquals(tone.readBytes(), bytesOf(Uri.parse(ringtone)))
        }
        // No stored number matches "999", so the call answers false.
        assertEquals(false, setRingtone(tone.path, "allContact", "999"))
    }

    @Test
    fun storagePermissionAnswersFromTheDialog() {
        // Each triple is a grant result, the rationale flag and the expected code: granted gives
        // 1, denied with a rationale gives 2, denied without one gives 3.
        for ((grant, rationale, code) in listOf(
            Triple(PackageManager.PERMISSION_GRANTED, false, 1),
            Triple(PackageManager.PERMISSION_DENIED, true, 2),
            Triple(PackageManager.PERMISSION_DENIED, false, 3)
        )) {
            val reply = call("requestPermissionWriteExternalStorage")
            assertFalse(reply.answered)
            val request = shadowOf(activity).lastRequestedPermission
            // Code 101 ties the dialog result to this storage request; the reply waits until that
            // result arrives.
            assertEquals(101, request.requestCode)
            assertArrayEquals(arrayOf(storage), request.requestedPermissions)
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(storage, rationale)
            activity.onRequestPermissionsResult(101, arrayOf(storage), intArrayOf(grant))
            assertEquals(code, reply.value)
        }
        val interrupted = call("requestPermissionWriteExternalStorage")
        // An empty result array, as when the dialog is interrupted, must leave the reply
        // unanswered.
        activity.onRequestPermissionsResult(101, arrayOf(storage), intArrayOf())
        assertFalse(interrupted.answered)

        shadowOf(activity.application).grantPermissions(storage)
        // With the permission already granted the call answers 1 at once, without a dialog.
        assertEquals(1, call("requestPermissionWriteExternalStorage").value)
    }

    @Test
    fun contactsPermissionNeedsBoth() {
        val both = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Holding only READ_CONTACTS is not enough: the request under code 102 still asks for both
        // permissions.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        val reply = call("requestPermissionReadContacts")
        assertFalse(reply.answered)
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(both, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(102, both, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(1, reply.value)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        // With both held, the answer is 1 at once.
        assertEquals(1, call("requestPermissionReadContacts").value)
    }

    @Test
    fun writeSettingsAnswersAtOnceOrOnTheReturn() {
        // Write settings start out allowed, so both calls answer true immediately; the return that
        // follows has no pending reply to answer.
        assertEquals(true, call("requestWriteSettingsStatus").value)
        assertEquals(true, call("requestWriteSettings").value)
        returnToApp()

        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED on the app op makes the status false, so the request opens the system write
        // settings page for this package and waits.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals(false, call("requestWriteSettingsStatus").value)
        val reply = call("requestWriteSettings")
        assertFalse(reply.answered)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        assertEquals("package:${activity.packageName}", intent.dataString)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        returnToApp()
        assertEquals(true, reply.value)
        // A second return must not answer again, since Reply throws on a second submission.
        returnToApp()
    }

    @Test
    fun openAppSettingsAnswersOnTheReturn() {
        // The app details page opens, and the reply stays pending until the app is resumed.
        val reply = call("requestOpenAppSettings")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${activity.packageName}", intent.dataString)
        assertFalse(reply.answered)
        shadowOf(activity.application).grantPermissions(storage)
        returnToApp()
        assertEquals(true, reply.value)
        returnToApp()
    }

    @Test
    fun storeOpensTheMarketOrTheWebPage() {
        // Store calls must answer during the call itself; the helper returns the reply value,
        // which is null on success.
        fun store(method: String, arguments: Map<String, String>) =
            dart.call("sp/launch_store", method, arguments).also { assertTrue(it.answered) }.value
        assertNull(store("launch", mapOf("android_id" to "a.b")))
        assertEquals("market://details?id=a.b", startedUri())
        // With no android_id the market link uses the activity's own package name.
        store("launch", emptyMap())
        assertEquals("market://details?id=${activity.packageName}", startedUri())
        store("launchUserPage", mapOf("android_user" to "Rallavo"))
        assertEquals("market://search?q=pub:Rallavo", startedUri())

        // With no store app, only a browser takes the https pages.
        val browser = ComponentName("web.browser", "web.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter("android.intent.action.VIEW").apply {
            addCategory("android.intent.category.DEFAULT")
            addDataScheme("https")
        })
        // From here starting an intent that no activity resolves fails; only the https filter
        // above resolves, so the market links cannot open and the https store pages are used
        // instead.
        shadowOf(activity.application).checkActivities(true)
        assertNull(store("launch", mapOf("android_id" to "a.b")))
        assertEquals("https://play.google.com/store/apps/details?id=a.b", startedUri())
        assertNull(store("launchUserPage", mapOf("android_user" to "Rallavo")))
        assertEquals("https://play.google.com/store/search?q=Rallavo", startedUri())
    }
}
