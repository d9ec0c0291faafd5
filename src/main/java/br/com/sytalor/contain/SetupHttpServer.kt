/*
 * Runs a small HTTP/1.1 server on the local network that serves the device's setup form. It uses
 * one cookie session, a per-session CSRF token, a Host-header check and per-address login
 * throttling. start() binds the port and starts an accept thread. That thread hands each
 * connection to a two-thread worker pool. There handleClient reads one request, checks the Host
 * header, routes it, writes the response and then runs the response's afterSend callback. The
 * fields session, currentForm and loginFailures are shared across workers. While the repository is
 * unconfigured, the root page opens a session without a password; after that, /login must succeed
 * first.
 */
package br.com.sytalor.contain

import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * localAddresses become the Host names accepted besides the connection's own local address; the
 * listener is only invoked from afterSend callbacks on a worker thread.
 */
internal class SetupHttpServer(
    private val repository: ConfigRepository,
    initialForm: SetupFormData,
    localAddresses: Set<String>,
    private val listener: Listener,
    private val port: Int = DEFAULT_PORT
) {
    /**
     * Each callback runs after the response bytes have been flushed, so the browser already has
     * its page before the device reacts.
     */
    interface Listener {
        fun onConfigurationSaved(config: AppConfig)
        fun onUpdateRequested()
    }

    companion object {
        const val DEFAULT_PORT = 5099
        private const val SESSION_COOKIE = "ContaInSetup"
        /**
         * Ten minutes (600,000 ms), counted from session creation; using the session never extends
         * it.
         */
        private const val SESSION_DURATION_MS = 10 * 60_000L
        /**
         * On the fifth failed password from one address, that address is blocked for
         * LOGIN_BLOCK_MS (30 s).
         */
        private const val MAX_LOGIN_FAILURES = 5
        private const val LOGIN_BLOCK_MS = 30_000L
        /**
         * Size caps for parsing: the header total counts request-line and header characters
         * without line terminators; the body cap is compared against Content-Length.
         */
        private const val MAX_HEADERS_BYTES = 16 * 1024
        private const val MAX_HEADER_LINE_BYTES = 4 * 1024
        private const val MAX_REQUEST_LINE_BYTES = 2 * 1024
        private const val MAX_BODY_BYTES = 64 * 1024
        private const val MAX_FORM_FIELDS = 32
        /**
         * Applied as soTimeout, so any single read blocking longer than 5 s throws and the request
         * is answered with 400.
         */
        private const val SOCKET_TIMEOUT_MS = 5_000

        /**
         * Replaces the five HTML-special characters, e.g. `<a href="x">` becomes `&lt;a
         * href=&quot;x&quot;&gt;`; pages use it for messages, titles, the CSRF token and the
         * stored URL.
         */
        internal fun escapeHtml(value: String): String = buildString(value.length) {
            value.forEach { character ->
                append(
                    when (character) {
                        '&' -> "&amp;"
                        '<' -> "&lt;"
                        '>' -> "&gt;"
                        '"' -> "&quot;"
                        '\'' -> "&#39;"
                        else -> character
                    }
                )
            }
        }
    }

    /**
     * token is the cookie value and csrf is a second random value embedded in forms; the session
     * is also bound to the client address that created it.
     */
    private data class Session(
        val token: String,
        val csrf: String,
        val remoteAddress: String,
        val expiresAt: Long
    )

    /**
     * path has its query string removed, header names are lowercased, and body is the raw form
     * text decoded as UTF-8.
     */
    internal data class Request(
        val method: String,
        val path: String,
        val headers: Map<String, String>,
        val body: String,
        val remoteAddress: String,
        val localAddress: String
    )

    /**
     * headers override or add to the defaults in sendResponse; afterSend runs only after the
     * response has been written.
     */
    internal data class Response(
        val status: Int,
        val reason: String,
        val body: String,
        val headers: Map<String, String> = emptyMap(),
        val afterSend: (() -> Unit)? = null
    )

    private val running = AtomicBoolean(false)
    @Volatile
    private var serverSocket: ServerSocket? = null
    @Volatile
    private var acceptThread: Thread? = null
    /**
     * Values rendered into the form; replaced externally by updateForm and internally after a
     * successful save.
     */
    private val currentForm = AtomicReference(initialForm)
    /**
     * Lowercased so that isAllowedHost, which lowercases the Host header, can compare directly.
     */
    private val allowedHosts = localAddresses.map { it.lowercase(Locale.ROOT) }.toSet() + setOf("", "localhost")
    private val random = SecureRandom()
    @Volatile
    private var session: Session? = null
    /**
     * Maps remote address to (failure count, blocked-until millis); guarded by synchronizing on
     * the map itself. An entry is only removed by a successful login.
     */
    private val loginFailures = linkedMapOf<String, Pair<Int, Long>>()
    @Volatile
    private var workerPool = newWorkerPool()

    /**
     * Two daemon threads, so at most two connections are served at once and the rest queue; daemon
     * threads do not keep the process alive.
     */
    private fun newWorkerPool() = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "ContaIn-SetupHttp-Worker").apply { isDaemon = true }
    }

    val isRunning: Boolean
        get() = running.get()

    /**
     * Only changes what the next rendered form shows; nothing is saved.
     */
    fun updateForm(form: SetupFormData) {
        currentForm.set(form)
    }

    /**
     * Calling start while already running does nothing and returns success because compareAndSet
     * fails.
     */
    fun start(): Result<Unit> {
        val result = runCatching {
            if (running.compareAndSet(false, true)) {
                // stop() shuts the pool down, so a restart needs a new one.
                if (workerPool.isShutdown) workerPool = newWorkerPool()
                // reuseAddress is set before bind so a restart can rebind the port quickly;
                // InetSocketAddress(port) binds every local interface.
                val socket = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(port))
                }
                serverSocket = socket
                acceptThread = Thread({ acceptLoop(socket) }, "ContaIn-SetupHttp-Accept").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        // Resetting running and the socket lets a later start() retry after a bind or thread
        // failure.
        if (result.isFailure) {
            running.set(false)
            runCatching { serverSocket?.close() }
            serverSocket = null
        }
        return result
    }

    /**
     * Closing the socket makes the blocked accept() throw, which ends acceptLoop. Clearing session
     * forces every browser to authenticate again after a restart.
     */
    fun stop() {
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        session = null
        // shutdownNow interrupts in-flight workers and rejects queued work; start() builds a new
        // pool because of this.
        workerPool.shutdownNow()
        acceptThread = null
    }

    /**
     * Any accept() failure, including the one caused by stop() closing the socket, breaks the
     * loop.
     */
    private fun acceptLoop(socket: ServerSocket) {
        while (running.get()) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            runCatching {
                workerPool.execute { handleClient(client) }
            }.onFailure {
                runCatching { client.close() }
            }
        }
    }

    /**
     * One request per connection; socket.use closes the socket after the response and afterSend
     * have run.
     */
    private fun handleClient(socket: Socket) {
        socket.use { clientSocket ->
            clientSocket.soTimeout = SOCKET_TIMEOUT_MS
            val output = BufferedOutputStream(clientSocket.getOutputStream())
            // Parse errors, oversize input, timeouts and I/O failures all become null here and are
            // answered with 400.
            val request = runCatching { readRequest(clientSocket) }.getOrNull()
            val response = when {
                request == null -> textResponse(400, "Bad Request", "Requisição inválida.")
                // Host is checked before routing, so a request whose Host header names another
                // domain gets 403 even though it reached this socket.
                !isAllowedHost(request.headers["host"], request.localAddress) -> {
                    textResponse(403, "Forbidden", "Host não autorizado.")
                }
                else -> runCatching { route(request) }.getOrElse {
                    textResponse(500, "Internal Server Error", "Falha interna temporária.")
                }
            }
            sendResponse(output, response)
            // Invoked after sendResponse has flushed, so a listener that restarts or navigates the
            // app cannot cut off the page.
            response.afterSend?.invoke()
        }
    }

    /**
     * Returns null for anything outside the small subset handled: GET or POST, origin-form path,
     * HTTP/1.x, bounded headers and body.
     */
    private fun readRequest(socket: Socket): Request? {
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = readAsciiLine(input, MAX_REQUEST_LINE_BYTES) ?: return null
        val parts = requestLine.split(' ')
        // Exactly three space-separated parts are required, e.g. "GET /health HTTP/1.1"; a doubled
        // space produces an empty extra part and is rejected.
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return null
        val method = parts[0].uppercase(Locale.ROOT)
        if (method != "GET" && method != "POST") return null
        val rawPath = parts[1]
        if (!rawPath.startsWith('/')) return null

        // Counts characters without the CR/LF terminators, starting from the request line.
        var headersBytes = requestLine.length
        val headers = linkedMapOf<String, String>()
        while (true) {
            val line = readAsciiLine(input, MAX_HEADER_LINE_BYTES) ?: return null
            headersBytes += line.length
            if (headersBytes > MAX_HEADERS_BYTES) return null
            // An empty line ends the header block, as in HTTP.
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            // A missing colon, or a colon in the first position (empty name), rejects the whole
            // request.
            if (separator <= 0) return null
            // A repeated header name keeps only its last value.
            headers[line.substring(0, separator).trim().lowercase(Locale.ROOT)] = line.substring(separator + 1).trim()
        }

        // A missing or non-numeric Content-Length means no body; negative or too-large values fail
        // the range check below.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength !in 0..MAX_BODY_BYTES) return null
        val body = ByteArray(contentLength)
        var read = 0
        while (read < contentLength) {
            val count = input.read(body, read, contentLength - read)
            // A read of zero or end-of-stream before the declared length is reached rejects the
            // request.
            if (count <= 0) return null
            read += count
        }
        return Request(
            method = method,
            path = rawPath.substringBefore('?'),
            headers = headers,
            body = String(body, StandardCharsets.UTF_8),
            remoteAddress = socket.inetAddress.hostAddress.orEmpty(),
            localAddress = socket.localAddress.hostAddress.orEmpty()
        )
    }

    /**
     * Reads byte by byte up to LF and strips one trailing CR. It returns null at end of stream or
     * when the limit is exceeded.
     */
    private fun readAsciiLine(input: BufferedInputStream, maxBytes: Int): String? {
        val output = mutableListOf<Byte>()
        // The limit includes the CR: with maxBytes 2048, 2047 characters plus CR LF is accepted,
        // while 2048 characters plus CR stores 2049 bytes, ends the loop and returns null.
        while (output.size <= maxBytes) {
            val value = input.read()
            if (value == -1) return null
            if (value == '\n'.code) {
                if (output.lastOrNull() == '\r'.code.toByte()) output.removeAt(output.lastIndex)
                return String(output.toByteArray(), StandardCharsets.US_ASCII)
            }
            output.add(value.toByte())
        }
        return null
    }

    /**
     * Paths match exactly and by method, so e.g. POST "/" or GET "/save" falls through to 404.
     */
    private fun route(request: Request): Response = when {
        request.method == "GET" && request.path == "/" -> showRoot(request)
        request.method == "GET" && request.path == "/health" -> textResponse(200, "", "Conta-In setup ativo")
        request.method == "POST" && request.path == "/login" -> login(request)
        request.method == "POST" && request.path == "/save" -> save(request)
        request.method == "POST" && request.path == "/update" -> update(request)
        else -> textResponse(404, "Not Found", "Página não encontrada.")
    }

    /**
     * Unconfigured devices get the form without a password, reusing a valid session or creating
     * one. Creating one replaces any session held by another client.
     */
    private fun showRoot(request: Request): Response {
        if (!repository.isConfigured()) {
            val activeSession = validSession(request) ?: createSession(request.remoteAddress)
            return htmlResponse(formPage(activeSession, currentForm.get(), null), activeSession)
        }
        val activeSession = validSession(request)
        return if (activeSession == null) {
            // No session is passed, so no cookie is set on the login page.
            htmlResponse(loginPage(null), null)
        } else {
            htmlResponse(formPage(activeSession, currentForm.get(), null), activeSession)
        }
    }

    private fun login(request: Request): Response {
        // Before a password exists there is nothing to check, so the client is sent to the open
        // setup form.
        if (!repository.isConfigured()) return redirectResponse("/")
        val now = System.currentTimeMillis()
        val failureState = synchronized(loginFailures) { loginFailures[request.remoteAddress] }
        // While blocked, requests return 429 without checking the password or counting another
        // failure.
        if (failureState != null && failureState.second > now) {
            return htmlResponse(loginPage("Muitas tentativas. Aguarde alguns segundos."), null, 429, "Too Many Requests")
        }
        val form = parseForm(request) ?: return textResponse(400, "Bad Request", "Formulário inválido.")
        // The char copy is zeroed in finally, whether verification succeeds, fails or throws.
        val password = form["password"].orEmpty().toCharArray()
        val authenticated = try {
            repository.verifyPassword(password)
        } finally {
            password.fill('\u0000')
        }
        if (!authenticated) {
            recordLoginFailure(request.remoteAddress, now)
            return htmlResponse(loginPage("Senha incorreta."), null, 401, "Unauthorized")
        }
        // A success clears the failure count for that address only.
        synchronized(loginFailures) { loginFailures.remove(request.remoteAddress) }
        val activeSession = createSession(request.remoteAddress)
        // 303 plus Set-Cookie makes the browser follow with GET / carrying the new cookie, which
        // then shows the form.
        return redirectResponse("/", activeSession)
    }

    /**
     * Requires a valid session and a matching CSRF token before any field is examined.
     */
    private fun save(request: Request): Response {
        val activeSession = validSession(request)
            ?: return htmlResponse(loginPage("A sessão expirou. Entre novamente."), null, 401, "Unauthorized")
        val fields = parseForm(request) ?: return textResponse(400, "Bad Request", "Formulário inválido.")
        if (!validCsrf(activeSession, fields["csrf"])) {
            return textResponse(403, "Forbidden", "Validação de segurança recusada.")
        }
        val normalizedUrl = ConfigValidator.normalizeUrl(fields["url"].orEmpty())
        val refreshMinutes = ConfigValidator.parseRefreshMinutes(fields["refresh_minutes"].orEmpty())
        val zoomPercent = ConfigValidator.parseZoomPercent(fields["zoom_percent"].orEmpty())
        // Keeps the raw URL and substitutes defaults for unparsable numbers so a re-rendered form
        // shows what was typed. Checkbox fields are present in the body only when checked.
        val submittedForm = SetupFormData(
            url = fields["url"].orEmpty(),
            autoStart = "auto_start" in fields,
            kioskMode = "kiosk_mode" in fields,
            displayOnly = "display_only" in fields,
            refreshIntervalMinutes = refreshMinutes ?: ConfigValidator.DEFAULT_REFRESH_MINUTES,
            zoomPercent = zoomPercent ?: ConfigValidator.DEFAULT_ZOOM_PERCENT
        )

        // Checks run in order URL, refresh, zoom, then password; the first failure re-renders the
        // form with 422 and keeps the same session cookie.
        if (normalizedUrl == null) {
            return htmlResponse(
                formPage(activeSession, submittedForm, "Informe uma URL HTTP ou HTTPS válida."),
                activeSession,
                422,
                "Unprocessable Content"
            )
        }
        if (refreshMinutes == null) {
            return htmlResponse(
                formPage(activeSession, submittedForm, "O refresh deve estar entre 0 e 1440 minutos."),
                activeSession,
                422,
                "Unprocessable Content"
            )
        }
        if (zoomPercent == null) {
            return htmlResponse(
                formPage(activeSession, submittedForm, "O zoom deve estar entre 50% e 200%."),
                activeSession,
                422,
                "Unprocessable Content"
            )
        }

        val password = fields["password"].orEmpty().toCharArray()
        val confirmation = fields["password_confirm"].orEmpty().toCharArray()
        try {
            // Leaving both password fields empty keeps the stored password
            val changingPassword = password.isNotEmpty() || confirmation.isNotEmpty()
            // First-time setup always requires a valid password; afterwards only when either
            // password field was filled.
            if (!repository.isConfigured() || changingPassword) {
                if (!ConfigValidator.isPasswordValid(password.concatToString())) {
                    return htmlResponse(
                        formPage(activeSession, submittedForm, "A senha deve ter pelo menos 6 caracteres."),
                        activeSession,
                        422,
                        "Unprocessable Content"
                    )
                }
                // Compares the char arrays directly, so no extra String copy of the confirmation
                // is created.
                if (!password.contentEquals(confirmation)) {
                    return htmlResponse(
                        formPage(activeSession, submittedForm, "As senhas não coincidem."),
                        activeSession,
                        422,
                        "Unprocessable Content"
                    )
                }
            }
            val config = AppConfig(
                url = normalizedUrl,
                autoStart = submittedForm.autoStart,
                kioskMode = submittedForm.kioskMode,
                displayOnly = submittedForm.displayOnly,
                refreshIntervalMinutes = refreshMinutes,
                zoomPercent = zoomPercent
            )
            // Passing null tells the repository to keep the existing password; isConfigured() is
            // queried again, so the same condition as above decides.
            val saved = repository.save(
                config,
                if (changingPassword || !repository.isConfigured()) password else null
            )
            if (!saved) {
                return htmlResponse(
                    formPage(activeSession, submittedForm, "Não foi possível salvar a configuração."),
                    activeSession,
                    500,
                    "Internal Server Error"
                )
            }
            // Stores the normalized URL so the next form render shows the value that was actually
            // saved.
            currentForm.set(submittedForm.copy(url = normalizedUrl))
            return htmlResponse(
                savedPage("Configuração salva. A TV abrirá a página em instantes."),
                activeSession,
                afterSend = { listener.onConfigurationSaved(config) }
            )
        } finally {
            // The finally block also runs on each early return above, so the password buffers are
            // always wiped.
            password.fill('\u0000')
            confirmation.fill('\u0000')
        }
    }

    /**
     * Same session and CSRF gate as save; the only effect is the listener call after the page has
     * been sent.
     */
    private fun update(request: Request): Response {
        val activeSession = validSession(request)
            ?: return htmlResponse(loginPage("A sessão expirou. Entre novamente."), null, 401, "Unauthorized")
        val fields = parseForm(request) ?: return textResponse(400, "Bad Request", "Formulário inválido.")
        if (!validCsrf(activeSession, fields["csrf"])) {
            return textResponse(403, "Forbidden", "Validação de segurança recusada.")
        }
        return htmlResponse(
            savedPage("Atualização solicitada. Confirme as etapas exibidas na TV."),
            activeSession,
            afterSend = listener::onUpdateRequested
        )
    }

    /**
     * Returns null, which callers answer with 400, for a non-urlencoded Content-Type or a
     * malformed percent escape that makes URLDecoder throw.
     */
    private fun parseForm(request: Request): Map<String, String>? {
        val contentType = request.headers["content-type"].orEmpty()
            .substringBefore(';')
            .trim()
            .lowercase(Locale.ROOT)
        if (contentType != "application/x-www-form-urlencoded") return null
        return runCatching {
            // This return leaves parseForm itself because runCatching is inline; an empty body is
            // a valid form with no fields.
            if (request.body.isEmpty()) return emptyMap()
            // Fields beyond the 32nd are dropped silently; with a repeated key the last wins, e.g.
            // "a=1&b&a=2" gives {a=2, b=""}.
            request.body.split('&')
                .take(MAX_FORM_FIELDS)
                .associate { field ->
                    val separator = field.indexOf('=')
                    val key = if (separator >= 0) field.substring(0, separator) else field
                    val value = if (separator >= 0) field.substring(separator + 1) else ""
                    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
                }
        }.getOrNull()
    }

    private fun isAllowedHost(rawHost: String?, localAddress: String): Boolean {
        val host = rawHost.orEmpty().trim().lowercase(Locale.ROOT)
        if (host.isBlank()) return false
        val withoutPort = host.substringBefore(':').removePrefix("[").removeSuffix("]")
        return withoutPort == localAddress.lowercase(Locale.ROOT) || withoutPort in allowedHosts
    }

    /**
     * Overwrites the single shared session, which invalidates whatever cookie a previous client
     * held.
     */
    private fun createSession(remoteAddress: String): Session {
        val activeSession = Session(
            token = randomToken(),
            csrf = randomToken(),
            remoteAddress = remoteAddress,
            expiresAt = System.currentTimeMillis() + SESSION_DURATION_MS
        )
        session = activeSession
        return activeSession
    }

    // Only one session exists; it must be unexpired, from the same client and carry the matching cookie
    private fun validSession(request: Request): Session? {
        val activeSession = session ?: return null
        // Expiry is absolute; a request exactly at expiresAt is still accepted because the
        // comparison is strict.
        if (activeSession.expiresAt < System.currentTimeMillis()) return null
        if (activeSession.remoteAddress != request.remoteAddress) return null
        val cookieHeader = request.headers["cookie"] ?: return null
        val cookie = cookieHeader.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
            ?: return null
        // Takes the text after the first '=' of the first ContaInSetup cookie and compares it with
        // the stored token.
        return activeSession.takeIf { secureEquals(it.token, cookie.substringAfter('=')) }
    }

    private fun validCsrf(session: Session, submitted: String?): Boolean =
        submitted != null && secureEquals(session.csrf, submitted)

    /**
     * MessageDigest.isEqual compares without returning at the first differing byte, so the
     * response time does not reveal how much of a token matched.
     */
    private fun secureEquals(expected: String, actual: String): Boolean =
        MessageDigest.isEqual(expected.toByteArray(StandardCharsets.UTF_8), actual.toByteArray(StandardCharsets.UTF_8))

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding. That contains no
     * '+', '/' or '=' and fits in a cookie value or HTML attribute.
     */
    private fun randomToken(): String = ByteArray(32).also(random::nextBytes).let {
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    // After too many failures the client is blocked for a while
    private fun recordLoginFailure(remoteAddress: String, now: Long) = synchronized(loginFailures) {
        // The count keeps growing after the fifth failure; every failure from then on restarts the
        // block, e.g. a sixth failure after the first block expires blocks again for 30 s.
        val (count, _) = loginFailures[remoteAddress] ?: (0 to 0L)
        val nextCount = count + 1
        // Below the threshold, blockedUntil is 0, which login treats as not blocked.
        val blockedUntil = if (nextCount >= MAX_LOGIN_FAILURES) now + LOGIN_BLOCK_MS else 0L
        loginFailures[remoteAddress] = nextCount to blockedUntil
    }

    /**
     * Defaults describe an HTML page, a single response per connection and no caching. The CSP
     * permits no scripts and only inline styles, which matches the pages built below.
     */
    private fun sendResponse(output: BufferedOutputStream, response: Response) {
        val bodyBytes = response.body.toByteArray(StandardCharsets.UTF_8)
        val headers = linkedMapOf(
            "Content-Type" to "text/html; charset=utf-8",
            "Content-Length" to bodyBytes.size.toString(),
            "Cache-Control" to "no-store",
            "Connection" to "close",
            "Content-Security-Policy" to "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'",
            "X-Content-Type-Options" to "nosniff",
            "X-Frame-Options" to "DENY",
            "Referrer-Policy" to "no-referrer"
        )
        // Response headers such as Location or Set-Cookie are added here and override a default of
        // the same name.
        headers.putAll(response.headers)
        val head = buildString {
            // An empty reason still yields a valid status line such as "HTTP/1.1 200 ".
            append("HTTP/1.1 ${response.status} ${response.reason}\r\n")
            headers.forEach { (name, value) -> append("$name: $value\r\n") }
            append("\r\n")
        }
        output.write(head.toByteArray(StandardCharsets.US_ASCII))
        output.write(bodyBytes)
        output.flush()
    }

    /**
     * When a session is given, its cookie is re-sent with every page. The cookie has no Max-Age,
     * so the server-side expiresAt is what ends the session.
     */
    private fun htmlResponse(
        body: String,
        session: Session?,
        status: Int = 200,
        reason: String = "",
        afterSend: (() -> Unit)? = null
    ): Response = Response(
        status = status,
        reason = reason,
        body = body,
        headers = session?.let { mapOf("Set-Cookie" to "$SESSION_COOKIE=${it.token}; Path=/; HttpOnly; SameSite=Strict") }.orEmpty(),
        afterSend = afterSend
    )

    /**
     * 303 makes the browser repeat the navigation as GET with an empty body.
     */
    private fun redirectResponse(location: String, session: Session? = null): Response {
        val headers = linkedMapOf("Location" to location)
        session?.let { headers["Set-Cookie"] = "$SESSION_COOKIE=${it.token}; Path=/; HttpOnly; SameSite=Strict" }
        return Response(303, "See Other", "", headers)
    }

    /**
     * Carries no cookie; the message is escaped and wrapped in the shared page layout.
     */
    private fun textResponse(status: Int, reason: String, message: String): Response =
        Response(status, reason, page("Conta-In", """<div class=card><h1>Conta-In</h1><p>${escapeHtml(message)}</p></div>"""))

    /**
     * Posts the single field "password" that login() reads.
     */
    private fun loginPage(error: String?): String = page(
        "Acesso às configurações",
        """
        <div class="card narrow">
          <div class="brand">Conta<span>-</span>In</div>
          <h1>Acesso às configurações</h1>
          <p>Digite a senha configurada na TV.</p>
          ${errorBlock(error)}
          <form method="post" action="/login">
            <label>Senha de configuração</label>
            <input name="password" type="password" minlength="6" required autofocus autocomplete="current-password">
            <button type="submit">Entrar</button>
          </form>
        </div>
        """.trimIndent()
    )

    /**
     * Field names must match the keys read in save(). Both forms carry the CSRF token because save
     * and update each check it.
     */
    private fun formPage(session: Session, form: SetupFormData, error: String?): String = page(
        "Configurar Conta-In",
        """
        <div class="card">
          <div class="brand">Conta<span>-</span>In</div>
          <h1>Configurar a TV</h1>
          <p>As alterações serão aplicadas diretamente no aparelho que exibiu este QR Code.</p>
          <div class="warning">Esta conexão usa HTTP somente dentro da rede local. Não reutilize esta senha em outros serviços.</div>
          ${errorBlock(error)}
          <form method="post" action="/save">
            <input type="hidden" name="csrf" value="${escapeHtml(session.csrf)}">
            <label>URL do sistema</label>
            <input name="url" type="url" value="${escapeHtml(form.url)}" required autocomplete="off">
            <div class="grid">
              <div><label>Nova senha</label><input name="password" type="password" minlength="6" autocomplete="new-password" placeholder="Deixe vazio para manter"></div>
              <div><label>Confirmar senha</label><input name="password_confirm" type="password" minlength="6" autocomplete="new-password"></div>
            </div>
            <div class="checks">
              ${checkbox("display_only", form.displayOnly, "Somente exibição (bloquear navegação na TV)")}
              ${checkbox("auto_start", form.autoStart, "Abrir automaticamente ao ligar")}
              ${checkbox("kiosk_mode", form.kioskMode, "Modo quiosque protegido")}
            </div>
            <div class="grid">
              <div><label>Refresh automático em minutos <small>(0 desativa)</small></label><input name="refresh_minutes" type="number" min="0" max="1440" value="${form.refreshIntervalMinutes}" required></div>
              <div><label>Zoom da página <small>(50% a 200%)</small></label><input name="zoom_percent" type="number" min="50" max="200" step="5" value="${form.zoomPercent}" required></div>
            </div>
            <button type="submit">Salvar e abrir na TV</button>
          </form>
          <form method="post" action="/update" class="secondary-form">
            <input type="hidden" name="csrf" value="${escapeHtml(session.csrf)}">
            <button type="submit" class="secondary">Atualizar aplicativo na TV</button>
          </form>
        </div>
        """.trimIndent()
    )

    private fun savedPage(message: String): String = page(
        "Conta-In",
        """
        <div class="card narrow success">
          <div class="brand">Conta-<span>In</span></div>
          <h1>Pronto</h1>
          <p>${escapeHtml(message)}</p>
        </div>
        """.trimIndent()
    )

    /**
     * The label is escaped, while the name is inserted as given; the checked attribute appears
     * only when the value is true.
     */
    private fun checkbox(name: String, checked: Boolean, label: String): String =
        """<label class=check><input name="$name" type=checkbox${if (checked) " checked" else ""}> ${escapeHtml(label)}</label>"""

    /**
     * A null or blank error renders nothing.
     */
    private fun errorBlock(error: String?): String = if (error.isNullOrBlank()) {
        ""
    } else {
        """<div class=error>${escapeHtml(error)}</div>"""
    }

    /**
     * Every page shares this layout, with only a style block and no script, consistent with the
     * CSP sent in sendResponse.
     */
    private fun page(title: String, content: String): String = """
        <!doctype html>
        <html lang="pt-BR"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <title>${escapeHtml(title)}</title>
        <style>
        *{box-sizing:border-box}body{margin:0;background:linear-gradient(160deg,#031a31,#01101f);color:#fff8ec;font-family:system-ui,-apple-system,sans-serif;padding:24px;min-height:100vh}
        .card{max-width:760px;margin:auto;background:linear-gradient(180deg,#08243e,#071d34);border:1px solid #315069;border-radius:20px;padding:24px;box-shadow:0 18px 48px #0008}.narrow{max-width:460px;margin-top:8vh}
        .brand{font-weight:850;font-size:26px;letter-spacing:.3px;color:#fff8ec}.brand span{color:#e2c274}h1{margin:8px 0;font-size:28px}p{color:#c9d5df;line-height:1.5}
        label{display:block;font-weight:700;margin:16px 0 6px}input{width:100%;border:1px solid #315069;border-radius:10px;padding:13px;background:#01101f;color:#fff8ec;font-size:16px}
        input:focus{border:2px solid #e2c274;outline:none;box-shadow:0 0 0 3px #e2c27422}.grid{display:grid;grid-template-columns:1fr 1fr;gap:14px}.checks{margin:15px 0}.check{display:flex;align-items:center;gap:9px;margin:9px 0;font-weight:600}.check input{width:21px;height:21px;accent-color:#d8b767}
        button{width:100%;border:0;border-radius:11px;padding:14px;background:#d8b767;color:#031a31;font-weight:850;font-size:16px;margin-top:18px;cursor:pointer}button:hover,button:focus{background:#f0d998;outline:3px solid #fff8ec;outline-offset:2px}.secondary{background:#103653;color:#fff8ec;border:1px solid #315069}.secondary-form{margin-top:8px}
        .warning,.error{border-radius:10px;padding:11px 13px;margin:14px 0;line-height:1.4}.warning{background:#473913;color:#f0d998;border:1px solid #80682d}.error{background:#5b202a;color:#ffdce1}.success{text-align:center;border-color:#8f7334}small{color:#aebdca}
        @media(max-width:600px){body{padding:12px}.card{padding:18px}.grid{grid-template-columns:1fr}h1{font-size:24px}}
        </style></head><body>${content}</body></html>
    """.trimIndent()
}
