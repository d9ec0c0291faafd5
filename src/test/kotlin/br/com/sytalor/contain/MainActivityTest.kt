/*
 * Exercises MainActivity on a TV configuration. Each test stores a configuration, builds the
 * activity through its lifecycle, then drives it through the WebView's shadowed clients, key
 * presses and the main looper's clock. Local fake requests and errors let client callbacks be
 * called directly. The tests cover kiosk window flags and lock task, display-only input and timed
 * reloads. They also cover the error panel with its retry, refused links, downloads and
 * permissions, the key sequences that open the password dialog, and the path from the right
 * password through SetupActivity back to a reload.
 */
package br.com.sytalor.contain

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so the configured URL
     * has already been handed to the WebView when this returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.page(): WebView = findViewById(R.id.webView)

    /**
     * The client only reads the URL and the main-frame flag. The other members return fixed values
     * to satisfy the interface.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Returns the latest dialog only while it is showing, so a dismissed password dialog reads as
     * null. The cast expects any dialog here to be an AlertDialog.
     */
    private fun passwordDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    @Test
    fun configuredPageOpensInTheKioskWindow() {
        configure()
        val admin = ComponentName(app, BootReceiver::class.java)
        val policy = app.getSystemService(DevicePolicyManager::class.java)
        // Making the app device owner and allowing its package for lock task gives kiosk mode what
        // it needs to enter lock task.
        shadowOf(policy).setDeviceOwner(admin)
        policy.setLockTaskPackages(admin, arrayOf(app.packageName))

        val main = launch()

        assertEquals("https://painel.example/tv", shadowOf(main.page()).lastLoadedUrl)
        val flags = main.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(shadowOf(main).isLockTask)
        // Masking with hidden checks that both deprecated flags are set, whatever other visibility
        // bits the window has.
        @Suppress("DEPRECATION")
        val hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        @Suppress("DEPRECATION")
        assertEquals(hidden, main.window.decorView.systemUiVisibility and hidden)
    }

    @Test
    fun withoutKioskModeTheWindowIsNeitherSecureNorLocked() {
        configure(kioskMode = false)
        val main = launch()
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertFalse(shadowOf(main).isLockTask)
    }

    @Test
    fun displayOnlyTakesNoTouchAndNoOk() {
        configure(displayOnly = true)
        // Touch mode is off, as on a remote-driven TV, so focus behaves as on the device.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val page = launch().page()
        val touch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // The touch is consumed rather than passed on, and the page cannot take focus.
        assertTrue(page.dispatchTouchEvent(touch))
        assertFalse(page.isFocusable)
        val ok = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        val main = page.context as MainActivity
        // OK is consumed at the activity, so it never acts on the page.
        assertTrue(main.dispatchKeyEvent(ok))
        // The error panel still works by remote: OK on the focused retry button reloads the page.
        shadowOf(page).webViewClient.onReceivedError(page, request("https://painel.example/tv"), hostNotFound)
        // Runs posted work so the panel is shown before the key is sent.
        shadowOf(Looper.getMainLooper()).idle()
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.GONE, main.findViewById<View>(R.id.errorPanel).visibility)

        // A second launch with an interactive configuration leaves the page focusable and
        // clickable.
        configure(displayOnly = false)
        val interactive = launch().page()
        assertTrue(interactive.isFocusable)
        assertTrue(interactive.isClickable)
    }

    @Test
    fun autoRefreshReloadsEveryConfiguredInterval() {
        configure(refreshMinutes = 2)
        val page = launch().page()
        // Each two-minute step of the looper's clock must produce exactly one more reload, so the
        // timer repeats rather than firing once.
        idleFor(Duration.ofMinutes(2))
        assertEquals(1, shadowOf(page).reloadInvocations)
        idleFor(Duration.ofMinutes(2))
        assertEquals(2, shadowOf(page).reloadInvocations)

        configure(refreshMinutes = 0)
        val still = launch().page()
        // A zero interval means no refresh at all, checked over two hours of looper time.
        idleFor(Duration.ofHours(2))
        assertEquals(0, shadowOf(still).reloadInvocations)
    }

    @Test
    fun loadHttpAndCertificateErrorsShowThePanelWithRetry() {
        configure()
        val main = launch()
        val client = shadowOf(main.page()).webViewClient
        val panel = main.findViewById<View>(R.id.errorPanel)
        val message = main.findViewById<TextView>(R.id.errorMessage)

        // A failing subresource and a 200 answer for the main frame both leave the panel hidden.
        // Only a main-frame error status shows it.
        client.onReceivedHttpError(main.page(), request("https://painel.example/x.js", mainFrame = false), WebResourceResponse("text/html", "utf-8", 500, "Erro", null, null))
        client.onReceivedHttpError(main.page(), request("https://painel.example/tv"), WebResourceResponse("text/html", "utf-8", 200, "OK", null, null))
        assertEquals(View.GONE, panel.visibility)
        client.onReceivedHttpError(main.page(), request("https://painel.example/tv"), WebResourceResponse("text/html", "utf-8", 404, "Nao", null, null))
        assertEquals(View.VISIBLE, panel.visibility)
        // The HTTP status code is put in front of the message.
        assertEquals("HTTP 404: Não foi possível carregar a página configurada.", message.text.toString())

        main.findViewById<Button>(R.id.retryButton).performClick()
        assertEquals(View.GONE, panel.visibility)
        // A network error shows the same message without a status prefix.
        client.onReceivedError(main.page(), request("https://painel.example/tv"), hostNotFound)
        assertEquals("Não foi possível carregar a página configurada.", message.text.toString())
        main.findViewById<Button>(R.id.retryButton).performClick()
        assertEquals(View.GONE, panel.visibility)
        // After retry the panel is gone and the page is visible.
        assertEquals(View.VISIBLE, main.page().visibility)

        var cancelled = false
        // Only records cancel, so the test sees the certificate error refused rather than let
        // through.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(main.page(), handler, @Suppress("DEPRECATION") SslError(SslError.SSL_UNTRUSTED, SslCertificate("painel", "ca", java.util.Date(), java.util.Date())))
        assertTrue(cancelled)
        assertEquals("O certificado de segurança da página é inválido.", message.text.toString())
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun otherSchemesDownloadsAndPermissionsAreRefused() {
        configure()
        val page = launch().page()
        val client = shadowOf(page).webViewClient

        // A plain http link is left to the WebView, while an intent link is taken over and refused
        // with a toast.
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://painel.example/outra")))
        assertTrue(client.shouldOverrideUrlLoading(page, request("intent://scan#Intent;end")))
        assertEquals("Este link não é permitido.", ShadowToast.getTextOfLatestToast())
        // Any download is refused with a toast, whatever its type.
        shadowOf(page).downloadListener.onDownloadStart("https://painel.example/a.apk", "", "", "application/octet-stream", 10L)
        assertEquals("Downloads estão bloqueados.", ShadowToast.getTextOfLatestToast())
        var denied = false
        // A camera request must be denied. grant does nothing, so only deny can set the flag.
        shadowOf(page).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://painel.example")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) = Unit
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun okTenTimesWithin30SecondsOrMenuAsksThePassword() {
        configure()
        val main = launch()
        // Nine OKs, a left press, then nine more. The dialog stays closed, so the left press must
        // reset the count: eighteen OKs do not add up.
        repeat(9) { press(main, KeyEvent.KEYCODE_DPAD_CENTER) }
        press(main, KeyEvent.KEYCODE_DPAD_LEFT)
        repeat(9) { press(main, KeyEvent.KEYCODE_DPAD_CENTER) }
        // Waiting 31 seconds drops the earlier presses out of the 30-second window. The next OK
        // counts as one, and nine more reach ten and open the dialog.
        idleFor(Duration.ofSeconds(31))
        press(main, KeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(passwordDialog())
        repeat(9) { press(main, KeyEvent.KEYCODE_DPAD_CENTER) }
        assertTrue(passwordDialog() != null)

        passwordDialog()!!.dismiss()
        // MENU opens the dialog with a single press.
        press(main, KeyEvent.KEYCODE_MENU)
        assertTrue(passwordDialog() != null)
    }

    @Test
    fun backFiveTimesWithin4SecondsAsksThePassword() {
        configure()
        // The manifest opts in to back callbacks; Robolectric does not read that attribute.
        app.applicationInfo.setEnableOnBackInvokedCallback(true)
        val main = launch()
        // Calls the topmost back callback directly, as the system does when the back-callback
        // opt-in is on.
        val back = { main.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback!!.onBackInvoked() }
        // Backs land at 0, 1, 2 and 3 seconds. With the extra 100 ms the fifth lands at 4.1 s,
        // past the first one's window, so no dialog appears. Four more at once then make five
        // within four seconds.
        repeat(4) {
            back()
            idleFor(Duration.ofSeconds(1))
        }
        idleFor(Duration.ofMillis(100))
        back()
        assertNull(passwordDialog())
        repeat(4) { back() }
        assertTrue(passwordDialog() != null)
        // The back presses are taken by the callback, and the activity does not finish.
        assertFalse(main.isFinishing)
    }

    @Test
    fun rightPasswordOpensSetupFilledAndItsSaveReloadsThePage() {
        configure()
        val main = launch()
        press(main, KeyEvent.KEYCODE_MENU)
        val dialog = passwordDialog()!!
        // The dialog's focused view is the password field, masked by a password transformation.
        val password = dialog.currentFocus as EditText
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        password.setText("errada99")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // waitFor polls until the field is enabled again, which marks that the check has answered.
        waitFor { password.isEnabled }
        assertEquals("Senha incorreta.", password.error?.toString())
        assertTrue(dialog.isShowing)

        password.setText("segredo1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
        // The right password closes the dialog and starts SetupActivity for a result. The test
        // builds that activity itself from the same intent.
        val setupIntent = shadowOf(main).nextStartedActivityForResult.intent
        val setup = Robolectric.buildActivity(SetupActivity::class.java, setupIntent).setup().get()
        assertEquals("https://painel.example/tv", setup.findViewById<EditText>(R.id.urlInput).text.toString())
        // The form opens filled with the stored URL and zoom, with its cancel button visible.
        assertEquals("125", setup.findViewById<EditText>(R.id.zoomPercentInput).text.toString())
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.cancelButton).visibility)

        setup.findViewById<EditText>(R.id.urlInput).setText("https://outra.example/tv")
        setup.findViewById<View>(R.id.saveButton).performClick()
        waitFor { setup.isFinishing }
        // Saving without typing a password leaves the stored one working.
        assertTrue(ConfigRepository(app).verifyPassword("segredo1".toCharArray()))
        // The setup result is handed back to MainActivity by hand, and it then loads the new URL.
        shadowOf(main).receiveResult(setupIntent, shadowOf(setup).resultCode, null)
        assertEquals("https://outra.example/tv", shadowOf(main.page()).lastLoadedUrl)
    }
}
