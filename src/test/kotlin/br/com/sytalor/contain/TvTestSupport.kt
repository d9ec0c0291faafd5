package br.com.sytalor.contain

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import java.net.Socket
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A 1920x1080 TV driven by a remote. */
internal const val TV = "w960dp-h540dp-land-television-xhdpi-notouch-dpad"

internal val app: ContaInApplication
    get() = RuntimeEnvironment.getApplication() as ContaInApplication

internal fun configure(
    url: String = "https://painel.example/tv",
    displayOnly: Boolean = true,
    autoStart: Boolean = true,
    kioskMode: Boolean = true,
    refreshMinutes: Int = 5,
) = assertTrue(
    ConfigRepository(app).save(
        AppConfig(url, autoStart, kioskMode, displayOnly, refreshMinutes, 125),
        "segredo1".toCharArray(),
    ),
)

/** Runs the main looper until [done] holds, while password checks, saves and the HTTP server work. */
internal fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** One press on the remote, down then up, into the activity's window as the TV delivers it. */
internal fun press(activity: Activity, keyCode: Int, metaState: Int = 0) {
    // Robolectric's getCurrentFocus answers only what a test set; on the TV it is the window's focus.
    shadowOf(activity).setCurrentFocus(activity.window.currentFocus)
    listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
        activity.window.decorView.dispatchKeyEvent(KeyEvent(0L, 0L, action, keyCode, 0, metaState))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun focusedId(activity: Activity): Int? = activity.window.currentFocus?.id

internal class HttpReply(val status: Int, val head: String, val body: String) {
    val cookie: String? get() = Regex("Set-Cookie: ([^;]+)").find(head)?.groupValues?.get(1)
    val csrf: String? get() = Regex("name=\"csrf\" value=\"([^\"]+)\"").find(body)?.groupValues?.get(1)
}

/** One request to the TV's remote setup server on this machine. */
internal fun http(
    method: String,
    path: String,
    form: String? = null,
    cookie: String? = null,
    host: String = "localhost:${SetupHttpServer.DEFAULT_PORT}",
): HttpReply = Socket("127.0.0.1", SetupHttpServer.DEFAULT_PORT).use { socket ->
    val body = form.orEmpty().toByteArray()
    val head = buildString {
        append("$method $path HTTP/1.1\r\nHost: $host\r\n")
        cookie?.let { append("Cookie: $it\r\n") }
        if (form != null) {
            append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ${body.size}\r\n")
        }
        append("\r\n")
    }
    socket.getOutputStream().apply {
        write(head.toByteArray())
        write(body)
        flush()
    }
    // Reads the head, then Content-Length bytes of body, as a browser does; the server may close later.
    val input = socket.getInputStream().buffered()
    var replyHead = ""
    while (!replyHead.endsWith("\r\n\r\n")) replyHead += input.read().also { check(it >= 0) { "closed without a reply" } }.toChar()
    val length = Regex("Content-Length: (\\d+)").find(replyHead)!!.groupValues[1].toInt()
    HttpReply(replyHead.substringAfter(' ').take(3).toInt(), replyHead, input.readNBytes(length).toString(Charsets.UTF_8))
}
