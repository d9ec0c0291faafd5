package br.com.sytalor.contain

import android.app.Activity
import android.provider.Settings
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class SetupHttpServerTest {
    private fun form(vararg fields: Pair<String, String>) =
        fields.joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }

    private fun login(): HttpReply {
        val reply = http("POST", "/login", form("password" to "segredo1"))
        assertEquals(303, reply.status)
        return http("GET", "/", cookie = reply.cookie)
    }

    @Test
    fun firstRunFormSavesConfigAndTheTvOpensThePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val setupIntent = shadowOf(main).nextStartedActivityForResult.intent
        val setup = Robolectric.buildActivity(SetupActivity::class.java, setupIntent).setup().get()
        assertEquals("Conta-In setup ativo", Regex("<p>(.*)</p>").find(http("GET", "/health").body)?.groupValues?.get(1))

        val page = http("GET", "/")
        assertTrue(page.body.contains("action=\"/save\""))
        val saved = http(
            "POST", "/save",
            form(
                "csrf" to page.csrf!!, "url" to "intranet.local/painel", "password" to "segredo1",
                "password_confirm" to "segredo1", "refresh_minutes" to "10", "zoom_percent" to "150", "kiosk_mode" to "on",
            ),
            cookie = page.cookie,
        )

        assertEquals(200, saved.status)
        assertEquals(
            AppConfig("https://intranet.local/painel", false, true, false, 10, 150),
            ConfigRepository(app).load(),
        )
        assertTrue(ConfigRepository(app).verifyPassword("segredo1".toCharArray()))
        waitFor { setup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        shadowOf(main).receiveResult(setupIntent, Activity.RESULT_OK, null)
        assertEquals("https://intranet.local/painel", shadowOf(main.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun theTvIsToldOnlyAfterTheResponseIsSent() {
        val replied = CountDownLatch(1)
        val toldAfterReply = AtomicBoolean(false)
        app.registerRuntimeListener(object : ContaInApplication.RuntimeListener {
            override fun onRemoteConfigurationSaved(config: AppConfig) = toldAfterReply.set(replied.await(5, TimeUnit.SECONDS))
            override fun onRemoteUpdateRequested() = Unit
        })
        val page = http("GET", "/")
        val fields = form(
            "csrf" to page.csrf!!, "url" to "https://painel.example", "password" to "segredo1",
            "password_confirm" to "segredo1", "refresh_minutes" to "5", "zoom_percent" to "100",
        )
        assertEquals(200, http("POST", "/save", fields, page.cookie).status)
        replied.countDown()
        waitFor { toldAfterReply.get() }
    }

    @Test
    fun aStoppedServerServesAgainOnceRestarted() {
        app.onTerminate()
        // The stopped server lets go of the port only once its accept thread has woken up.
        waitFor { app.ensureSetupServerRunning().isSuccess }
        assertEquals(200, http("GET", "/health").status)
    }

    @Test
    fun configuredServerAsksLoginAndBlocksAfterFiveFailures() {
        configure()
        assertTrue(http("GET", "/").body.contains("action=\"/login\""))
        repeat(5) { assertEquals(401, http("POST", "/login", form("password" to "errada99")).status) }
        val blocked = http("POST", "/login", form("password" to "segredo1"))
        assertEquals(429, blocked.status)
        assertEquals(null, blocked.cookie)
    }

    @Test
    fun sessionCsrfHostAndPathAreChecked() {
        configure()
        val page = login()
        assertTrue(page.body.contains("action=\"/save\""))
        val good = arrayOf("url" to "https://novo.example", "refresh_minutes" to "5", "zoom_percent" to "100")

        assertEquals(401, http("POST", "/save", form("csrf" to page.csrf!!, *good)).status)
        assertEquals(403, http("POST", "/save", form("csrf" to "forjado", *good), page.cookie).status)
        assertEquals(403, http("GET", "/", cookie = page.cookie, host = "evil.example").status)
        assertEquals(404, http("GET", "/admin", cookie = page.cookie).status)
        val cases = listOf(
            arrayOf("url" to "ftp://novo.example") to "Informe uma URL HTTP ou HTTPS válida.",
            arrayOf("refresh_minutes" to "1441") to "O refresh deve estar entre 0 e 1440 minutos.",
            arrayOf("zoom_percent" to "201") to "O zoom deve estar entre 50% e 200%.",
            arrayOf("password" to "12345", "password_confirm" to "12345") to "A senha deve ter pelo menos 6 caracteres.",
            arrayOf("password" to "segredo2", "password_confirm" to "segredo3") to "As senhas não coincidem.",
        )
        cases.forEach { (changes, message) ->
            val fields = (good.toMap() + changes.toMap()).toList().toTypedArray()
            val reply = http("POST", "/save", form("csrf" to page.csrf!!, *fields), page.cookie)
            assertEquals(message, 422, reply.status)
            assertTrue(message, reply.body.contains("<div class=error>$message</div>"))
            assertTrue(reply.body.contains("value=\"${changes.toMap()["url"] ?: "https://novo.example"}\""))
        }
        assertEquals("https://painel.example/tv", ConfigRepository(app).load()?.url)

        assertEquals(200, http("POST", "/save", form("csrf" to page.csrf!!, *good), page.cookie).status)
        assertEquals("https://novo.example", ConfigRepository(app).load()?.url)
        assertTrue("an empty password keeps the stored one", ConfigRepository(app).verifyPassword("segredo1".toCharArray()))
    }

    @Test
    fun updateRequestWaitsForTheTvAndStartsTheUpdate() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        configure()
        val page = login()
        assertEquals(200, http("POST", "/update", form("csrf" to page.csrf!!), page.cookie).status)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertEquals("Permita instalar apps desta origem para atualizar.", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivityForResult.intent.action)
        assertFalse(main.isFinishing)
    }
}
