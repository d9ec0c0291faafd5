package br.com.sytalor.contain

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.net.InetSocketAddress
import java.net.ServerSocket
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
class SetupActivityTest {
    private fun launch(): SetupActivity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun Activity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun Activity.fill(url: String = "https://painel.example/tv", password: String = "segredo1") {
        text(R.id.urlInput, url)
        text(R.id.passwordInput, password)
        text(R.id.passwordConfirmInput, password)
    }

    @Test
    fun firstRunSaveStoresConfigWithPasswordRecordAndOpensThePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val setupIntent = shadowOf(main).nextStartedActivityForResult.intent
        val setup = Robolectric.buildActivity(SetupActivity::class.java, setupIntent).setup().get()
        setup.fill(url = "painel.example/tv")
        setup.text(R.id.refreshMinutesInput, "15")
        setup.text(R.id.zoomPercentInput, "150")
        setup.findViewById<CheckBox>(R.id.displayOnlyCheck).isChecked = false

        setup.findViewById<View>(R.id.saveButton).performClick()
        waitFor { setup.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        val repository = ConfigRepository(app)
        assertEquals(AppConfig("https://painel.example/tv", true, true, false, 15, 150), repository.load())
        assertTrue(repository.verifyPassword("segredo1".toCharArray()))
        assertFalse(repository.verifyPassword("segredo2".toCharArray()))
        val stored = app.getSharedPreferences("conta_in_config", 0)
        assertEquals("PBKDF2WithHmacSHA1", stored.getString("password_algorithm", null))
        assertFalse(stored.all.values.contains("segredo1"))
        shadowOf(main).receiveResult(setupIntent, Activity.RESULT_OK, null)
        assertEquals("https://painel.example/tv", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun invalidFieldsShowTheirErrorAndSaveNothing() {
        val setup = launch()
        val cases = listOf(
            Triple(R.id.urlInput, "ftp://painel.example", "Informe uma URL HTTP ou HTTPS válida."),
            Triple(R.id.refreshMinutesInput, "1441", "O refresh deve estar entre 0 e 1440 minutos."),
            Triple(R.id.zoomPercentInput, "49", "O zoom deve estar entre 50% e 200%."),
            Triple(R.id.passwordInput, "12345", "A senha deve ter pelo menos 6 caracteres."),
            Triple(R.id.passwordConfirmInput, "segredo2", "As senhas não coincidem."),
        )
        cases.forEach { (field, value, message) ->
            setup.fill()
            setup.text(R.id.refreshMinutesInput, "5")
            setup.text(R.id.zoomPercentInput, "100")
            setup.text(field, value)
            setup.findViewById<View>(R.id.saveButton).performClick()
            val input = setup.findViewById<EditText>(field)
            assertEquals(message, input.error?.toString())
            assertTrue(message, input.isFocused)
        }
        setup.fill(password = "")
        setup.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("A senha deve ter pelo menos 6 caracteres.", setup.findViewById<EditText>(R.id.passwordInput).error?.toString())
        assertFalse(setup.isFinishing)
        assertFalse(ConfigRepository(app).isConfigured())
    }

    @Test
    fun previewNormalisesTheUrlAndRestorePutsTheTemplateBack() {
        val setup = launch()
        val url = setup.findViewById<EditText>(R.id.urlInput)
        val preview = setup.findViewById<WebView>(R.id.previewWebView)
        url.setText("intranet.local/a/../painel")
        setup.findViewById<View>(R.id.testUrlButton).performClick()

        assertEquals("https://intranet.local/painel", url.text.toString())
        assertEquals("https://intranet.local/painel", shadowOf(preview).lastLoadedUrl)
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals(View.GONE, setup.findViewById<View>(R.id.previewPlaceholder).visibility)
        assertEquals("Carregando a página…", setup.findViewById<TextView>(R.id.previewStatus).text.toString())

        url.setText("ftp://intranet.local")
        setup.findViewById<View>(R.id.testUrlButton).performClick()
        assertEquals("Informe uma URL HTTP ou HTTPS válida.", url.error?.toString())
        assertEquals("https://intranet.local/painel", shadowOf(preview).lastLoadedUrl)

        setup.findViewById<View>(R.id.restoreUrlTemplateButton).performClick()
        assertEquals(setup.getString(R.string.default_url_template), url.text.toString())
        assertEquals("XXX", url.text.substring(url.selectionStart, url.selectionEnd))
        assertTrue(url.isFocused)
    }

    @Test
    fun remoteSetupAccessShowsTheAddressWithQrCodeOrWhyNot() {
        val address = NetworkAddressResolver.localIpv4Addresses().firstOrNull()
        val setup = launch()
        val remoteUrl = setup.findViewById<TextView>(R.id.remoteSetupUrl).text.toString()
        val qrCode = setup.findViewById<ImageView>(R.id.setupQrCode)
        if (address == null) {
            assertEquals("Sem rede local: configuração remota indisponível.", remoteUrl)
            assertNull(qrCode.drawable)
            return
        }
        assertEquals("http://$address:5099", remoteUrl)
        assertEquals(360, (qrCode.drawable as BitmapDrawable).bitmap.width)

        app.onTerminate()
        // The stopped server lets go of the port only once its accept thread has woken up.
        lateinit var other: ServerSocket
        waitFor {
            runCatching {
                other = ServerSocket().apply { reuseAddress = true }
                other.bind(InetSocketAddress(SetupHttpServer.DEFAULT_PORT))
            }.isSuccess
        }
        other.use {
            val blocked = launch()
            assertEquals(
                "Não foi possível abrir a porta 5099 para a configuração remota.",
                blocked.findViewById<TextView>(R.id.remoteSetupUrl).text.toString(),
            )
            assertNull(blocked.findViewById<ImageView>(R.id.setupQrCode).drawable)
        }
    }

    @Test
    fun dpadMapMovesBetweenTheFormControls() {
        val setup = launch()
        val moves = listOf(
            Triple(R.id.testUrlButton, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.restoreUrlTemplateButton),
            Triple(R.id.restoreUrlTemplateButton, KeyEvent.KEYCODE_DPAD_LEFT, R.id.testUrlButton),
            Triple(R.id.testUrlButton, KeyEvent.KEYCODE_DPAD_LEFT, R.id.urlInput),
            Triple(R.id.restoreUrlTemplateButton, KeyEvent.KEYCODE_DPAD_DOWN, R.id.passwordInput),
            Triple(R.id.displayOnlyCheck, KeyEvent.KEYCODE_DPAD_UP, R.id.passwordConfirmInput),
            Triple(R.id.displayOnlyCheck, KeyEvent.KEYCODE_DPAD_DOWN, R.id.refreshMinutesInput),
            Triple(R.id.refreshMinutesInput, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.zoomPercentInput),
            Triple(R.id.zoomPercentInput, KeyEvent.KEYCODE_DPAD_LEFT, R.id.refreshMinutesInput),
            Triple(R.id.zoomPercentInput, KeyEvent.KEYCODE_DPAD_UP, R.id.displayOnlyCheck),
            Triple(R.id.refreshMinutesInput, KeyEvent.KEYCODE_DPAD_DOWN, R.id.autoStartCheck),
            Triple(R.id.autoStartCheck, KeyEvent.KEYCODE_DPAD_UP, R.id.zoomPercentInput),
            Triple(R.id.autoStartCheck, KeyEvent.KEYCODE_DPAD_DOWN, R.id.kioskCheck),
            Triple(R.id.kioskCheck, KeyEvent.KEYCODE_DPAD_DOWN, R.id.updateButton),
            Triple(R.id.updateButton, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.saveButton),
            Triple(R.id.saveButton, KeyEvent.KEYCODE_DPAD_LEFT, R.id.updateButton),
            Triple(R.id.saveButton, KeyEvent.KEYCODE_DPAD_UP, R.id.kioskCheck),
        )
        moves.forEach { (from, key, to) ->
            assertTrue(setup.findViewById<View>(from).requestFocus())
            press(setup, key)
            assertEquals("${setup.resources.getResourceEntryName(from)} $key", to, focusedId(setup))
        }
    }
}
