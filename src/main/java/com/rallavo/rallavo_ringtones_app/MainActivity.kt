/*
 * Hosts the Flutter UI and serves two method channels: one opens the store app or its web page,
 * the other handles permission requests, settings checks, contact listing, file checks and setting
 * a sound as a ringtone. Each call on the permission channel stores its result handle in
 * pendingResult and the call in lastCall. Calls that cannot be answered at once are answered later
 * from that handle: onRequestPermissionsResult answers runtime permission dialogs, and onRestart
 * answers system settings screens once the user returns. setRingtone registers the audio file with
 * MediaStore, copying its bytes on Q and later, then assigns it to one contact or as the default
 * ringtone, alarm or notification sound.
 */
package com.rallavo.rallavo_ringtones_app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rallavo.animeringtonesandnotifications.anime.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Request codes passed to ActivityCompat.requestPermissions, which let
     * onRequestPermissionsResult recognise its own requests.
     */
    private val writeStorageRequestCode = 101
    private val contactsRequestCode = 102
    /**
     * Integer answers sent to Dart for permission requests: 1 means granted, 2 means denied but
     * the app may ask again, 3 means denied with "never ask again".
     */
    private val resultGranted = 1
    private val resultShowRationale = 2
    private val resultDeniedPermanently = 3

    /**
     * Holds the result handle of the latest permission-channel call. Each new call overwrites it,
     * so a delayed answer goes to whichever call arrived last. Reading it before any call has
     * arrived throws UninitializedPropertyAccessException.
     */
    lateinit var pendingResult: MethodChannel.Result
    private lateinit var lastCall: MethodCall

    /** Set when a call leaves the app for a system screen; onRestart answers it once and clears it. */
    private var awaitingReturn = false

    /**
     * Removes any MediaStore row for this path so the insert that follows does not add a second
     * row for the same file. It returns without doing anything if the file is absent. If the
     * delete by _data throws, it falls back to looking up the row id with getAudioIdByPath and
     * deleting by id. Errors from that fallback are only logged.
     */
    private fun deleteFromMediaStore(file: File) {
        if (!file.exists()) {
            return
        }
        val contentUri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
        try {
            this.contentResolver.delete(contentUri!!, "_data=\"" + file.absolutePath + "\"", null)
        } catch (e: Exception) {
            try {
                val audioId = getAudioIdByPath(file.absolutePath)
                val baseUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
                this.contentResolver.delete(baseUri, null, null)
            } catch (ex: Exception) {
                Log.e("MainActivity", "Error deleting from content resolver")
            }
        }
    }


    @SuppressLint("Range")
    private fun loadContacts(result: MethodChannel.Result) {
        // Runs on a new thread because it makes one phone query per contact. If the contacts query
        // returns null or no rows, it answers with an empty list.
        Thread {
            val list = ArrayList<String>()
            val cr = this.contentResolver
            val cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

            if (cur != null) {
                if (cur.count > 0) {
                    while (cur.moveToNext()) {
                        val hasPhoneNumber =
                            cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                        // HAS_PHONE_NUMBER holds "0" or "1", so contacts without a number are
                        // skipped before the per-contact phone query.
                        if (hasPhoneNumber.toInt() > 0) {
                            val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                            val name =
                                cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                            val pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", arrayOf(id), null
                            )

                            if (pCur != null) {
                                while (pCur.moveToNext()) {
                                    val phoneNo = pCur.getString(
                                        pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                    )
                                    // Adds one entry per phone number, not per contact: a contact
                                    // with two numbers appears twice, as {"key": name, "value":
                                    // number} JSON strings.
                                    val obj = JSONObject()
                                    obj.put("key", name)
                                    obj.put("value", phoneNo)
                                    list.add(obj.toString())
                                }
                                pCur.close()
                            }
                        }
                    }
                }
                cur.close()
            }
            logContactListRead()
            // MethodChannel results are delivered on the main thread, so the list is posted back
            // through runOnUiThread.
            runOnUiThread {
                result.success(list)
            }
        }.start()
    }

    private fun logContactListRead() {
        Log.d("MainActivity", "Contact list read")
    }

    private fun getMimeType(uri: Uri): String? {
        val mimeType: String? = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            contentResolver.getType(uri)
        } else {
            val fileExtension: String = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.toLowerCase()
            )
        }
        return mimeType
    }

    /**
     * Looks up external audio rows whose DATA equals the path, sorted by title. If several rows
     * match, the loop keeps the id of the last one. It returns 0 when nothing matches or the
     * cursor is null.
     */
    private fun getAudioIdByPath(path: String): Long {
        val resolver = contentResolver
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val selection = MediaStore.Audio.Media.DATA + "=?"

        val selectionArgs = arrayOf(path)
        val sortOrder = MediaStore.Audio.Media.TITLE + " ASC"
        val c = resolver.query(uri, arrayOf(MediaStore.Audio.Media._ID), selection, selectionArgs, sortOrder)

        var id = 0L

        if (c != null) {
            while (c.moveToNext()) {
                val audioId = c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID))

                id = audioId.toLong()
            }
            c.close()
        }
        return id
    }

    /**
     * lastCall and pendingResult are set before dispatch. That lets setRingtone and
     * validateFileExists answer through pendingResult, and lets onRestart tell which screen the
     * user is returning from.
     */
    private fun registerPermissionChannel() {
        MethodChannel(
            flutterEngine!!.dartExecutor.binaryMessenger,
            "sp/requestNativePermission"
        ).setMethodCallHandler { call, _result ->
            lastCall = call
            pendingResult = _result
            when (call.method) {
                "requestPermissionWriteExternalStorage" -> requestStoragePermission(_result)
                "requestWriteSettingsStatus" -> _result.success(Settings.System.canWrite(this))
                "getDownloadExternalStoragePublicDirectory" -> _result.success(
                    Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                )
                "requestPermissionReadContacts" -> requestContactsPermission(_result)
                "requestOpenAppSettings" -> openAppSettings()
                "requestWriteSettings" -> requestWriteSettings(_result)
                "setRingtone" -> {
                    // Arguments are positional: file path, title, type string, phone number. The
                    // phone number is only read when the type matches the allContact string.
                    val args = call.arguments as List<String>
                    setRingtone(args[0], args[1], args[2], args[3])
                }
                "requestContactList" -> {
                    loadContacts(_result)
                }
                "validateIfFileExist" -> {
                    val args = call.arguments as List<String>
                    validateFileExists(args[0])
                }
                else -> {
                }
            }
        }
    }

    private fun registerStoreChannel() {
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "sp/launch_store")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "launch" -> {
                        val appId: String = call.argument<String>("android_id") ?: packageName
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
                            result.success(null)
                        } catch (ex: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$appId")
                                )
                            )
                            result.success(null)
                        }
                    }
                    "launchUserPage" -> {
                        val user: String? = call.argument<String>("android_user")
                        try {
                            // Searches the store by publisher name; the https fallback uses a
                            // plain search with the same text.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:$user")))
                            result.success(null)
                        } catch (ex: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/search?q=$user")
                                )
                            )
                            result.success(null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Sends no answer right away. Setting awaitingReturn makes onRestart reply with whether
     * WRITE_EXTERNAL_STORAGE is granted when the user comes back.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.parse("package:" + packageName)
        intent.data = uri
        startActivity(intent)
        awaitingReturn = true
    }

    /**
     * Answers 1 only when both READ_CONTACTS and WRITE_CONTACTS are granted. If either is missing
     * it requests both, and onRequestPermissionsResult answers based on the first entry,
     * READ_CONTACTS.
     */
    private fun requestContactsPermission(result: MethodChannel.Result) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            result.success(resultGranted)
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                contactsRequestCode
            )
        }
    }


    /**
     * If the permission is missing, the answer comes later from onRequestPermissionsResult through
     * pendingResult, not from the result passed here.
     */
    private fun requestStoragePermission(result: MethodChannel.Result) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                writeStorageRequestCode
            )
        } else {
            result.success(resultGranted)
        }
    }

    /**
     * Answers true at once when the app may already write system settings. Otherwise it opens the
     * system screen for this package, and onRestart answers with Settings.System.canWrite after
     * the user returns.
     */
    private fun requestWriteSettings(result: MethodChannel.Result) {
        if (Settings.System.canWrite(this)) {
            result.success(true)
        } else {
            val intent = Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + packageName)
            )
            startActivity(intent)
            awaitingReturn = true
        }
    }

    /**
     * Each path answers pendingResult exactly once with a Boolean. The contact paths need a phone
     * number that PhoneLookup can match. The default-sound paths call
     * RingtoneManager.setActualDefaultRingtoneUri, which writes system settings and so depends on
     * the permission from requestWriteSettings.
     */
    private fun setRingtone(audioPath: String, title: String, type: String, phone: String) {
        val file = File(audioPath)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title)

        val uri = Uri.fromFile(file)
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(uri))
        values.put(MediaStore.MediaColumns.SIZE, file.length())
        // ARTIST is set from the app name only on Android R and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name))
        }
        // The row is flagged as a ringtone, a notification and an alarm sound whatever the
        // requested type, and as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        values.put(MediaStore.Audio.Media.IS_ALARM, true)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)
        var done = true
        if (Uri.fromFile(file) == null) {
            done = false
            pendingResult.success(done)
            return
        }
        // On Q and later the media provider does not take DATA: the bytes go in through the stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.remove(MediaStore.MediaColumns.DATA)
        }
        // type is compared with localized string resources, so Dart must send exactly the text of
        // allContact, allCall, allAlarm or allNotification.
        if (type == getString(R.string.allContact)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clears any existing row for the same path before the new one is inserted.
                deleteFromMediaStore(file)
                // If the insert returns null, newUri!! throws inside the try, and the catch below
                // marks the attempt as failed.
                val newUri = this.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                try {
                    this.contentResolver.openOutputStream(newUri!!).use { outputStream ->

                        // An IOException while copying marks the write as failed
                        try {
                            val input = BufferedInputStream(FileInputStream(file))
                            // The buffer is sized to the whole file, so the full audio is held in
                            // memory while it is copied into the new MediaStore row.
                            val buffer = ByteArray(file.length().toInt())
                            input.use { it.read(buffer, 0, buffer.size) }
                            outputStream!!.write(buffer)
                            outputStream.close()
                            outputStream.flush()
                        } catch (e: IOException) {
                            done = false
                        }
                    }
                } catch (e: Exception) {
                    done = false
                }
                if (newUri != null && done) {
                    try {
                        // PhoneLookup matches the number against stored contacts. The first row's
                        // _ID and LOOKUP_KEY build the contact's lookup URI. If nothing matches,
                        // moveToFirst is false and getLong throws, which the surrounding catch
                        // turns into false.
                        val phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone)
                        val contactLookup = this.contentResolver.query(
                            phoneLookupUri,
                            arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY),
                            null, null, null
                        )
                        contactLookup!!.moveToFirst()
                        val contactUri = try {
                            ContactsContract.Contacts.getLookupUri(
                                contactLookup.getLong(0), contactLookup.getString(1)
                            )
                        } finally {
                            contactLookup.close()
                        }
                        if (contactUri == null) {
                            pendingResult.success(false)
                            return
                        }
                        // values now also carries CUSTOM_RINGTONE, the new audio row's URI as a
                        // string, and is the update sent to the contact.
                        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString())
                        this.contentResolver.update(contactUri, values, null, null)
                    } catch (e: Exception) {
                        done = false
                    }
                }
                if (newUri == null || !done) {
                    done = false
                }
                pendingResult.success(done)
                return
            }
            // Before Q the insert keeps DATA, so the provider points the row at the existing file
            // instead of receiving a byte stream.
            val pathContentUri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)

            val phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone)
            val contactLookup = this.contentResolver.query(
                phoneLookupUri,
                arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY),
                null, null, null
            )
            // If the number matches no contact, getLong below throws. The catch answers false and
            // the finally closes the cursor.
            contactLookup!!.moveToFirst()
            try {
                val contactUri = ContactsContract.Contacts.getLookupUri(
                    contactLookup.getLong(0), contactLookup.getString(1)
                )
                if (contactUri == null) {
                    pendingResult.success(false)
                    return
                }
                // The old row is deleted only after the contact is found, so a failed lookup
                // leaves existing MediaStore rows untouched.
                deleteFromMediaStore(file)
                val newUri = this.contentResolver.insert(pathContentUri!!, values)
                if (newUri != null) {
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString())
                    this.contentResolver.update(contactUri, values, null, null)
                }
                // Success here means only that the insert returned a row. The contact update's row
                // count is not checked.
                pendingResult.success(newUri != null)
            } catch (e: Exception) {
                done = false
                pendingResult.success(done)
                return
            } finally {
                contactLookup.close()
            }
            return
        }
        // Default-sound path for Q and later: delete, insert and stream the bytes as in the
        // contact path, then set the system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deleteFromMediaStore(file)
            val newUri = this.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            try {
                this.contentResolver.openOutputStream(newUri!!).use { outputStream ->

                    // An IOException while copying marks the write as failed
                    try {
                        val input = BufferedInputStream(FileInputStream(file))
                        val buffer = ByteArray(file.length().toInt())
                        input.use { it.read(buffer, 0, buffer.size) }
                        outputStream!!.write(buffer)
                        outputStream.close()
                        outputStream.flush()
                    } catch (e: IOException) {
                        done = false
                    }
                }
            } catch (e: Exception) {
                done = false
            }
            if (newUri != null && done) {
                // A type that matches none of the three strings leaves the inserted row in place
                // without changing any default, and the answer is still true.
                if (type == getString(R.string.allCall)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        this,
                        RingtoneManager.TYPE_RINGTONE,
                        newUri
                    )
                } else if (type == getString(R.string.allAlarm)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        this,
                        RingtoneManager.TYPE_ALARM,
                        newUri
                    )
                } else if (type == getString(R.string.allNotification)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        this,
                        RingtoneManager.TYPE_NOTIFICATION,
                        newUri
                    )
                }
            }
            if (newUri == null || !done) {
                done = false
            }
            pendingResult.success(done)
            return
        }
        // Before Q the old row is deleted by _data match on the path-specific content URI, and the
        // new row is inserted there with DATA kept.
        val pathContentUri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
        this.contentResolver.delete(pathContentUri!!, "_data=\"" + file.absolutePath + "\"", null)
        val newUri = this.contentResolver.insert(pathContentUri, values)
        if (newUri != null) {
            if (type == getString(R.string.allCall)) {
                RingtoneManager.setActualDefaultRingtoneUri(
                    this,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
                )
            } else if (type == getString(R.string.allAlarm)) {
                RingtoneManager.setActualDefaultRingtoneUri(
                    this,
                    RingtoneManager.TYPE_ALARM,
                    newUri
                )
            } else if (type == getString(R.string.allNotification)) {
                RingtoneManager.setActualDefaultRingtoneUri(
                    this,
                    RingtoneManager.TYPE_NOTIFICATION,
                    newUri
                )
            }
        }
        if (newUri == null) {
            done = false
        }
        pendingResult.success(done)
    }

    /**
     * Answers whether the path exists, through pendingResult, which is this call's handle because
     * the channel handler set it just before.
     */
    private fun validateFileExists(fileName: String) {
        val file = File(fileName)
        Log.d("TestRingtone", "File $fileName -> exist ${file.exists()}")
        pendingResult.success(file.exists())
    }

    /**
     * Plugins are registered first. Both channels read the flutterEngine property, which is set by
     * the time this runs.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        registerStoreChannel()
        registerPermissionChannel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Storage and contacts requests are handled the same way, and only grantResults[0] is
        // inspected.
        if (requestCode == writeStorageRequestCode || requestCode == contactsRequestCode) {

            var res = 0
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                res = resultGranted
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // For example, the first denial usually gives a rationale value of true and
                // answers 2; a denial with "never ask again" gives false and answers 3.
                res = if (shouldShowRequestPermissionRationale(permissions[0])) {
                    //First denied or user didn't check "never ask again".
                    resultShowRationale
                } else {
                    //User checked "never ask again".
                    resultDeniedPermanently
                }
            } else {
                // An empty grantResults, which happens when the request is interrupted, returns
                // without answering, so the Dart call stays pending.
                return
            }
            pendingResult.success(res)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // lastCall and pendingResult are always assigned together, so checking pendingResult also
        // guarantees lastCall is set. A call that left the app for a system screen gets its answer
        // here, once, when the user comes back.
        if (!awaitingReturn) {
            return
        }
        // The flag is cleared before answering, so later restarts, such as returning from another
        // app, do not answer the same call again.
        awaitingReturn = false
        if (this::pendingResult.isInitialized) {
            // Only one of the two method checks can match lastCall, so at most one answer is sent
            // per return.
            if (lastCall.method == "requestWriteSettings") {
                pendingResult.success(Settings.System.canWrite(this))
            }
        }

        if (this::pendingResult.isInitialized) {
            if (lastCall.method == "requestOpenAppSettings") {
                // Unlike the permission requests, this answer is a Boolean, not one of the integer
                // result codes.
                val granted =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                pendingResult.success(granted)
            }
        }
    }
}
