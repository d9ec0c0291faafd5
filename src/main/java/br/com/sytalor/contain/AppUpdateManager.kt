/*
 * Downloads a newer build of this same app through DownloadManager, checks it, and hands it to the
 * system package installer, reporting each step through Listener.onUpdateStatus. The flow is
 * requestUpdate, then an optional settings round trip through onActivityResult, then
 * beginDownload, which stores downloadId, then the completion receiver or
 * reconcilePendingDownload, then handleCompletedDownload. A non-null downloadId marks the one
 * download in flight, and it is cleared once that download fails, is rejected or is handed to the
 * installer. Completion is only observed between start and stop.
 */
package br.com.sytalor.contain

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

class AppUpdateManager(
    private val activity: Activity,
    private val listener: Listener,
) {
    /**
     * The message is a localized string, and busy is true only while a download is queued or
     * running.
     */
    interface Listener {
        fun onUpdateStatus(message: String, busy: Boolean)
    }

    private val downloadManager = activity.getSystemService(DownloadManager::class.java)
    /**
     * Blocks a second requestUpdate, and is the only id the receiver reacts to; completion
     * broadcasts for other downloads are ignored.
     */
    private var downloadId: Long? = null
    private var receiverRegistered = false
    /**
     * Lets onActivityResult react only to a settings screen that requestUpdate actually opened.
     */
    private var pendingPermission = false
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A missing intent or extra becomes -1L, and nothing matches while downloadId is null.
            val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (completedId == downloadId) {
                handleCompletedDownload(completedId)
            }
        }
    }

    /**
     * Idempotent; it must be called before the download finishes, otherwise the completion is only
     * picked up by the reconcile at the next start.
     */
    fun start() {
        if (receiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13 and later require an explicit export flag for receivers registered at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(downloadReceiver, filter)
        }
        receiverRegistered = true
        // Runs after registering, so a download that finished while no receiver was registered is
        // still processed.
        reconcilePendingDownload()
    }

    fun stop() {
        if (receiverRegistered) {
            // Unregistering twice throws, so errors are swallowed; downloadId survives, so the
            // next start can reconcile.
            runCatching { activity.unregisterReceiver(downloadReceiver) }
        }
        receiverRegistered = false
    }

    fun requestUpdate() {
        if (downloadId != null) {
            listener.onUpdateStatus(activity.getString(R.string.update_already_downloading), true)
            return
        }

        // From Android O, installing APKs needs the per-app unknown-sources permission, so the
        // user is sent to settings first and the flow resumes in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingPermission = true
            listener.onUpdateStatus(activity.getString(R.string.update_permission_required), false)
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
            // The host activity must forward this request code to onActivityResult, or the update
            // stops here.
            activity.startActivityForResult(intent, REQUEST_UNKNOWN_SOURCES)
            return
        }

        beginDownload()
    }

    fun onActivityResult(requestCode: Int) {
        if (requestCode != REQUEST_UNKNOWN_SOURCES || !pendingPermission) return
        pendingPermission = false
        // The settings screen returns no useful result code, so the permission is queried again
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            listener.onUpdateStatus(activity.getString(R.string.update_permission_denied), false)
            return
        }
        beginDownload()
    }

    private fun beginDownload() {
        val downloadsDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Null when shared storage is not available.
        if (downloadsDirectory == null) {
            listener.onUpdateStatus(activity.getString(R.string.update_storage_error), false)
            return
        }

        val apkFile = File(downloadsDirectory, UPDATE_FILE_NAME)
        // Removes a previous attempt's file, because handleCompletedDownload rebuilds the path
        // from the same fixed name and must find this download's file.
        if (apkFile.exists() && !apkFile.delete()) {
            listener.onUpdateStatus(activity.getString(R.string.update_storage_error), false)
            return
        }

        val request = DownloadManager.Request(Uri.parse(UPDATE_URL))
            .setTitle(activity.getString(R.string.update_download_title))
            .setDescription(activity.getString(R.string.update_downloading))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setMimeType(APK_MIME_TYPE)
            .setDestinationUri(Uri.fromFile(apkFile))

        // enqueue can throw; on failure downloadId stays null, so the user can simply retry.
        runCatching { downloadManager.enqueue(request) }
            .onSuccess { id ->
                downloadId = id
                listener.onUpdateStatus(activity.getString(R.string.update_downloading), true)
            }
            .onFailure {
                listener.onUpdateStatus(activity.getString(R.string.update_download_error), false)
            }
    }

    private fun handleCompletedDownload(id: Long) {
        val query = DownloadManager.Query().setFilterById(id)
        // A missing row, or any status other than successful, counts as a failed download.
        val completed = downloadManager.query(query).use { cursor ->
            cursor.moveToFirst() &&
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                DownloadManager.STATUS_SUCCESSFUL
        }

        if (!completed) {
            downloadId = null
            listener.onUpdateStatus(activity.getString(R.string.update_download_error), false)
            return
        }

        val apkFile = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            UPDATE_FILE_NAME,
        )
        // A non-null result is the rejection message; the rejected APK is deleted so it is not
        // kept around.
        verifyDownloadedPackage(apkFile)?.let { message ->
            downloadId = null
            runCatching { apkFile.delete() }
            listener.onUpdateStatus(message, false)
            return
        }

        // The installer gets this DownloadManager content Uri, readable through the grant flag,
        // not the raw file path.
        val apkUri = downloadManager.getUriForDownloadedFile(id)
        if (apkUri == null) {
            downloadId = null
            listener.onUpdateStatus(activity.getString(R.string.update_download_error), false)
            return
        }

        // Sent before launching, because the user must confirm the install on screen.
        listener.onUpdateStatus(activity.getString(R.string.update_confirm_on_tv), false)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Fails when no activity handles the APK type.
        runCatching { activity.startActivity(installIntent) }
            .onFailure {
                listener.onUpdateStatus(activity.getString(R.string.update_installer_missing), false)
            }
        // Cleared once the installer is launched; the install result itself is not tracked.
        downloadId = null
    }

    private fun reconcilePendingDownload() {
        val id = downloadId ?: return
        val query = DownloadManager.Query().setFilterById(id)
        val status = downloadManager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
        }

        // Successful takes the same path as the broadcast; failed, or a row that is gone, resets
        // the state; pending, running or paused keeps the id and reports busy.
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> handleCompletedDownload(id)
            DownloadManager.STATUS_FAILED, null -> {
                downloadId = null
                listener.onUpdateStatus(activity.getString(R.string.update_download_error), false)
            }
            else -> listener.onUpdateStatus(activity.getString(R.string.update_downloading), true)
        }
    }

    /**
     * Returns null when the APK passes every check in order: non-empty file, parseable archive,
     * same package name, version not lower, and identical signer set; otherwise returns the
     * message for the first check that failed.
     */
    private fun verifyDownloadedPackage(apkFile: File): String? {
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            return activity.getString(R.string.update_invalid_apk)
        }

        val archiveInfo = packageInfoForArchive(apkFile)
            ?: return activity.getString(R.string.update_invalid_apk)
        if (archiveInfo.packageName != activity.packageName) {
            return activity.getString(R.string.update_wrong_package)
        }

        val installedInfo = packageInfo(activity.packageName)
            ?: return activity.getString(R.string.update_invalid_apk)
        // An equal version passes: installed 12 with archive 12 is accepted, while archive 11 is
        // rejected.
        if (archiveInfo.longVersionCodeCompat < installedInfo.longVersionCodeCompat) {
            return activity.getString(R.string.update_older_version)
        }

        val archiveSigners = archiveInfo.signerDigests()
        val installedSigners = installedInfo.signerDigests()
        // An empty set is rejected so that two unreadable signer lists cannot count as a match.
        if (archiveSigners.isEmpty() || archiveSigners != installedSigners) {
            return activity.getString(R.string.update_signature_error)
        }

        return null
    }

    private fun packageInfoForArchive(apkFile: File): PackageInfo? =
        activity.packageManager.getPackageArchiveInfo(apkFile.absolutePath, packageFlags())

    private fun packageInfo(packageName: String): PackageInfo? =
        runCatching {
            activity.packageManager.getPackageInfo(packageName, packageFlags())
        }.getOrNull()

    /**
     * Requests signer data using the flag suited to the running API level.
     */
    private fun packageFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    }

    /**
     * Comparing as a set of digests ignores signer order; from Android P, only the current signers
     * are read, not the rotation history.
     */
    private fun PackageInfo.signerDigests(): Set<String> {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            signatures ?: emptyArray()
        }

        // Each certificate becomes 64 lowercase hex characters; a byte of -1 is masked to 255,
        // which gives "ff".
        return signatures.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
    }

    /**
     * From Android P, longVersionCode also includes the major version, and older releases only
     * expose versionCode.
     */
    private val PackageInfo.longVersionCodeCompat: Long
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }

    companion object {
        const val REQUEST_UNKNOWN_SOURCES = 5099

        /**
         * The APK is fetched without any version check first; all validation happens after the
         * download.
         */
        const val UPDATE_URL =
            "https://updates.example/paginas/control-in/desenvolv/AppTV/artifacts/Conta-In-debug.apk"

        /**
         * The same name is reused for every attempt.
         */
        private const val UPDATE_FILE_NAME = "Conta-In-update.apk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
