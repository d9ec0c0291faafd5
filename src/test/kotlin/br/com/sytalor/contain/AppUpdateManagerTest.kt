/*
 * Drives the setup screen's update button against Robolectric's download manager and package
 * manager. The first test walks the install-permission gate. With installs barred, the button
 * starts the unknown-sources settings screen for a result, and a cancelled result queues nothing.
 * Once installs are allowed, one click queues exactly one APK download, and a repeated request
 * does not add a second. The second test answers a completion broadcast for six download outcomes.
 * For each one it checks the status text, whether the installer started, that a refused successful
 * file is deleted and that the button is enabled again.
 */
package br.com.sytalor.contain

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class AppUpdateManagerTest {
    /**
     * A getter, so each use reaches the shadow of the download manager of the app under test at
     * that moment.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * Probes ids 0 to 50 and takes the highest one that has a request. last throws when none has
     * one, so every caller must have just queued a download.
     */
    private fun lastRequestId() = (0L..50L).last { downloads.getRequest(it) != null }

    /**
     * Builds package info with one signature made from the signer string, in the shape the package
     * manager reports for an archive or for the installed app.
     */
    private fun signedBy(name: String, version: Long, signer: String) = PackageInfo().apply {
        packageName = name
        longVersionCode = version
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
    }

    @Test
    fun updateButtonAsksInstallPermissionThenQueuesTheApk() {
        // Installs start barred, so the first click must ask for permission rather than download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val button = setup.findViewById<View>(R.id.updateButton)
        val status = setup.findViewById<TextView>(R.id.updateStatus)
        button.performClick()
        val ask = shadowOf(setup).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals("package:${app.packageName}", ask.intent.dataString)
        assertEquals("Permita instalar apps desta origem para atualizar.", status.text.toString())
        // Answering the same request with a cancel is what the settings screen would return. The
        // status must change and no download may be queued.
        shadowOf(setup).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permissão de instalação negada.", status.text.toString())
        assertEquals(0, downloads.requestCount)

        // Granting the permission directly lets the next click download without another trip
        // through settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        button.performClick()
        val request = shadowOf(downloads.getRequest(lastRequestId()))
        assertEquals(AppUpdateManager.UPDATE_URL, request.uri.toString())
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        val apk = File(setup.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Conta-In-update.apk")
        // The APK is saved under a fixed name in the app's external downloads folder, the same
        // file the second test writes and expects deleted.
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals("Baixando a atualização…", status.text.toString())
        assertFalse(button.isEnabled)

        // A second request while the first download is pending must not queue another. The status
        // is polled with waitFor because the answer may arrive after the call returns.
        app.onUpdateRequested()
        waitFor { status.text.toString() == "A atualização já está sendo baixada." }
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun completedDownloadIsCheckedBeforeTheInstallerOpens() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The installed app is given version 7 and signer 0a0b. Each archive is judged against
        // that pair, and only a same-signer archive of version 7 reaches the installer here.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signedBy(app.packageName, 7, "0a0b").signingInfo
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val status = setup.findViewById<TextView>(R.id.updateStatus)
        val apk = File(setup.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Conta-In-update.apk")
        // Each triple is the download status, the archive info the package manager returns for the
        // file (null when it yields none), and the expected status text. The cases are a failed
        // download, no archive info, another package, an older version, a different signer, and
        // the matching archive.
        val cases = listOf(
            Triple(DownloadManager.STATUS_FAILED, null, "Falha ao baixar a atualização."),
            Triple(DownloadManager.STATUS_SUCCESSFUL, null, "O arquivo baixado não é um APK válido."),
            Triple(DownloadManager.STATUS_SUCCESSFUL, signedBy("com.outro.app", 8, "0a0b"), "O APK baixado é de outro aplicativo."),
            Triple(DownloadManager.STATUS_SUCCESSFUL, signedBy(app.packageName, 6, "0a0b"), "O APK baixado é de uma versão anterior."),
            Triple(DownloadManager.STATUS_SUCCESSFUL, signedBy(app.packageName, 8, "0c0d"), "A assinatura do APK não confere."),
            Triple(DownloadManager.STATUS_SUCCESSFUL, signedBy(app.packageName, 7, "0a0b"), "Confirme a instalação na TV."),
        )
        // All cases share one activity, so each case starts with a fresh click and reads the
        // newest download id.
        cases.forEach { (downloadStatus, archive, message) ->
            setup.findViewById<View>(R.id.updateButton).performClick()
            val id = lastRequestId()
            shadowOf(downloads.getRequest(id)).status = downloadStatus
            // Writes a small file so the APK exists when the broadcast arrives. What the test
            // checks depends only on the archive info set next.
            apk.writeText("PK")
            shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath, archive)
            setup.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            waitFor { status.text.toString() == message }
            val installer = shadowOf(setup).nextStartedActivity
            if (message == "Confirme a instalação na TV.") {
                assertEquals(Intent.ACTION_VIEW, installer.action)
                assertEquals("application/vnd.android.package-archive", installer.type)
            } else {
                // No refusal may start an installer, and a refused successful download must have
                // its file removed. A failed download has no file check.
                assertNull(message, installer)
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    assertFalse(message, apk.exists())
                }
            }
            // After any outcome the button is enabled again, which the next case's click relies
            // on.
            assertTrue(setup.findViewById<View>(R.id.updateButton).isEnabled)
        }
    }
}
