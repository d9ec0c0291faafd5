package br.com.sytalor.contain

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The start, not a test: Robolectric stands in for the TV. `./start` runs this class once.
 * It boots the app as a launcher does, plays Android's activity manager for the app's own screens,
 * keeps the main looper running in real time, turns standard input into remote-control keys and
 * draws the screen in front into one PNG after every line and every change of screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch-dpad")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvHost {
    private class Screen(
        val controller: ActivityController<out Activity>,
        val requestCode: Int,
        val caller: Screen?,
    ) {
        val activity: Activity get() = controller.get()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<Screen>()
    private val screenFile = File(System.getProperty("contain.screen", "target/tv-screen.png"))
    /** The TV's storage between starts: the app's preferences live on, as on a real TV. */
    private val storage = File("target/tv-data")
    private val preferences get() = File(app.dataDir, "shared_prefs")
    private var toastsSeen = 0

    @Test
    fun run() {
        // Robolectric does not read the manifest's back-callback opt-in; the host applies it as Android does.
        if (File("src/main/AndroidManifest.xml").readText().contains("enableOnBackInvokedCallback=\"true\"")) {
            app.applicationInfo.setEnableOnBackInvokedCallback(true)
        }
        // A TV driven by a remote is never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val lines = LinkedBlockingQueue<String>()
        Thread({ System.`in`.bufferedReader().forEachLine(lines::put) }, "remote").apply {
            isDaemon = true
            start()
        }
        storage.listFiles()?.forEach { saved -> saved.copyTo(File(preferences, saved.name), overwrite = true) }
        app.reloadSharedPreferences()
        println("Conta-In on the stand-in TV; setup page on http://localhost:${SetupHttpServer.DEFAULT_PORT}, screen in $screenFile")
        launch(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
            -1,
            null,
        )
        // MainActivity's first run starts the setup screen: bring it up before the first key.
        manageScreens()
        // The TV's clock follows real time: Robolectric's Choreographer would move it on 15 ms for every frame it posts.
        ShadowChoreographer.setPaused(true)
        var shown: String? = null
        var clock = System.nanoTime()
        while (screens.isNotEmpty()) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            if (line != null) remote(line)
            manageScreens()
            printToasts()
            if (screens.isEmpty()) break
            val state = describe()
            if (line != null || state != shown) {
                draw()
                println(state)
                shown = state
                preferences.listFiles()?.forEach { file -> file.copyTo(File(storage, file.name), overwrite = true) }
            }
        }
        println("MainActivity finished; the TV stops.")
    }

    private fun launch(intent: Intent, requestCode: Int, caller: Screen?) {
        val activityClass = intent.component?.className
            ?.takeIf { name -> name.startsWith(app.packageName) }
            ?.let { name -> Class.forName(name).asSubclass(Activity::class.java) }
        if (activityClass == null) {
            // Not one of the app's screens: the viewer allows installs from this source, or backs out.
            println("started outside the app: $intent")
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            }
            if (requestCode >= 0 && caller != null) {
                shadowOf(caller.activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null)
            }
            return
        }
        caller?.controller?.pause()
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        // The new window is laid out at the next frame, as on the TV, before it gets focus.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        controller.windowFocusChanged(true)
        caller?.controller?.stop()
        screens += Screen(controller, requestCode, caller)
    }

    private fun manageScreens() {
        while (true) {
            val front = screens.lastOrNull() ?: return
            val started = shadowOf(front.activity).nextStartedActivityForResult
            if (started != null) {
                launch(started.intent, started.requestCode, front)
                continue
            }
            val finished = screens.lastOrNull { it.activity.isFinishing } ?: return
            screens -= finished
            val wasFront = finished === front
            if (wasFront) finished.controller.pause()
            val back = finished.caller?.takeIf { it in screens }
            if (wasFront && back != null && !back.activity.isFinishing) back.controller.restart()
            if (back != null && finished.requestCode >= 0) {
                val result = shadowOf(finished.activity)
                shadowOf(back.activity).callOnActivityResult(finished.requestCode, result.resultCode, result.resultIntent)
            }
            if (wasFront && back != null && !back.activity.isFinishing) {
                back.controller.resume().windowFocusChanged(true)
            }
            finished.controller.stop().destroy()
        }
    }

    private fun showingDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /**
     * A key name from KeyEvent is one press; any other line is typed as its characters, or, where the
     * key map has no key for one of them, committed whole as the on-screen keyboard does.
     */
    private fun remote(line: String) {
        val keyCode = line.trim().takeIf { it.matches(Regex("[A-Z0-9_]+")) }
            ?.let { name -> runCatching { KeyEvent::class.java.getField("KEYCODE_$name").getInt(null) }.getOrNull() }
        val events = if (keyCode != null) {
            arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, keyCode), KeyEvent(KeyEvent.ACTION_UP, keyCode))
        } else {
            // Android answers null for such characters; Robolectric answers KEYCODE_UNKNOWN events.
            val typed = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray())
            if (typed == null || typed.any { it.keyCode == KeyEvent.KEYCODE_UNKNOWN }) return commit(line)
            typed
        }
        if (events.isEmpty()) {
            println("cannot send: '$line'")
            return
        }
        events.forEach { event ->
            send(event)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** What the on-screen keyboard does: commits the text into the focused text field through its input connection. */
    private fun commit(line: String) {
        val window = showingDialog()?.window ?: screens.last().activity.window
        val connection = window.currentFocus?.takeIf { it.onCheckIsTextEditor() }?.onCreateInputConnection(EditorInfo())
        if (connection == null) {
            println("cannot send: '$line' (no text field has focus)")
            return
        }
        connection.commitText(line, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What ViewRootImpl does with a key: back callbacks, the window's views, then focus moves. */
    private fun send(event: KeyEvent) {
        val activity = screens.last().activity
        val window = showingDialog()?.window ?: activity.window
        val decor = window.decorView
        // Robolectric's Activity.getCurrentFocus answers only what a test set; on the TV it is the window's focus.
        shadowOf(activity).setCurrentFocus(activity.window.currentFocus)
        val backDispatcher = decor.viewRootImpl?.onBackInvokedDispatcher
        if (event.keyCode == KeyEvent.KEYCODE_BACK && backDispatcher?.isOnBackInvokedCallbackEnabled == true) {
            if (event.action == KeyEvent.ACTION_UP) backDispatcher.topCallback?.onBackInvoked()
            return
        }
        if (decor.dispatchKeyEvent(event) || event.action != KeyEvent.ACTION_DOWN) return
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_TAB -> if (event.isShiftPressed) View.FOCUS_BACKWARD else View.FOCUS_FORWARD
            else -> return
        }
        val focused = decor.findFocus()
        if (focused == null) decor.restoreDefaultFocus() else focused.focusSearch(direction)?.requestFocus(direction)
    }

    /** Every toast shown since the last check, in order; ShadowToast keeps each one's text to itself. */
    private fun printToasts() {
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsSeen).forEach { toast ->
            println("toast: ${ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(toast), "text")}")
        }
        toastsSeen = toasts.size
    }

    private fun describe(): String {
        val activity = screens.last().activity
        val dialog = showingDialog()
        val focus = (dialog?.currentFocus ?: activity.window.currentFocus)?.let { view ->
            if (view.id == View.NO_ID) view.javaClass.simpleName else view.resources.getResourceEntryName(view.id)
        }
        val page = activity.findViewById<WebView?>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl }
        return buildString {
            append("screen: ${activity.javaClass.simpleName}")
            if (dialog != null) append(" + dialog")
            append(", focus: ${focus ?: "none"}")
            if (page != null) append(", page: $page")
        }
    }

    /** Every shown window, bottom to top, where its gravity puts it: the front activity, dialogs, popups. */
    private fun draw() {
        val front = screens.last().activity.window.decorView
        val screenshot = Bitmap.createBitmap(front.width, front.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screenshot)
        val screen = Rect(0, 0, front.width, front.height)
        WindowManagerGlobal.getInstance().windowViews.forEach { root ->
            val params = root.layoutParams as? WindowManager.LayoutParams ?: return@forEach
            val otherActivity = params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && root !== front
            if (otherActivity || !root.isShown) return@forEach
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            Gravity.apply(params.gravity, root.width, root.height, screen, params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        screenFile.parentFile?.mkdirs()
        screenFile.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
