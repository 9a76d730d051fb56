/*
 * Drives ZentelinTerminalView through the example host's view props and commands, with native
 * Robolectric graphics. It checks the terminal's screen model, the pixels it draws, the input it
 * emits, and its resize and direction events. write() feeds terminal output, row() reads the model
 * back as text, and events() picks out what the view sent to JavaScript, so each check acts first
 * and then inspects the model or the event list. Events accumulate for the whole test, so a later
 * count includes earlier events.
 */
package app.zentelin.ssh

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import app.zentelin.examples.ExpoHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZentelinTerminalViewTest {
    private val host = ExpoHost()
    /**
     * These are getters, not stored values: each use reads host.view again and casts it, and fails
     * if the host's view is not a ZentelinTerminalView.
     */
    private val view get() = host.view as ZentelinTerminalView
    private val terminal get() = view.terminal

    private fun write(text: String) = host.viewCall("write", text)
    /**
     * Joins the cells' texts and drops trailing spaces, so a blank row reads as "". Negative
     * indices read scrollback, with -1 the newest scrolled-off line.
     */
    private fun row(index: Int) = terminal.line(index).joinToString("") { it.text }.trimEnd()
    private fun events(name: String) = host.events.filter { it.first == name }.map { it.second }
    /**
     * Only ACTION_DOWN is dispatched; meta carries modifier flags such as META_CTRL_ON.
     */
    private fun key(code: Int, meta: Int = 0) = view.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
    /**
     * Advances the paused main looper's clock, so delayed work that falls due within ms runs.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun writesMoveTheCursorEraseAndScroll() {
        // Keeps two scrolled-off lines, which the scroll check further on depends on.
        host.viewProp("scrollback", 2.0)
        // The OSC title sequence leaves no text. CSI 1;3H puts the cursor at row 0, column 2, and
        // CSI K erases the rest of that row, leaving "he".
        write("\u001b]0;title\u0007hello world\r\nsecond\u001b[1;3H\u001b[K")
        assertEquals(listOf("he", "second"), listOf(row(0), row(1)))
        // Traced: the cursor moves to row 1, column 1; two cells are deleted ("second" becomes
        // "sond") and one blank is inserted ("s ond"). It then moves down to row 2, back to column
        // 0, and tabs to column 8 for the x. Finally a blank line is inserted at row 1, pushing
        // both rows down.
        write("\u001b[2;2H\u001b[2P\u001b[1@\u001b[B\b\tx\u001b[2;1H\u001b[L")
        assertEquals(listOf("he", "", "s ond", "        x"), (0..3).map(::row))
        write("\u001b[M\u001b[J\u001b[H\u4e2d\u0301!")
        assertEquals(listOf("\u4e2d\u0301", "", "!"), terminal.line(0).take(3).map { it.text })
        assertEquals(0 to 3, terminal.cursorRow to terminal.cursorCol)

        // Writing rows + 3 lines pushes L0, L1 and L2 off the top, and with scrollback 2 only L1
        // and L2 are kept.
        write("\u001b[2J\u001b[H" + (0 until terminal.rows + 3).joinToString("\r\n") { "L$it" })
        assertEquals(listOf("L1", "L2", "L3"), listOf(row(-2), row(-1), row(0)))
        // Sets the scroll region to zero-based rows 2 and 3, then a line feed at its bottom
        // scrolls only that region. L5 is dropped, L6 moves up and row 3 empties, while L4 above
        // the region stays.
        write("\u001b[3;4r\u001b[4;1H\n\u001b[r")
        assertEquals(listOf("L4", "L6", ""), (1..3).map(::row))

        // On the alternate screen, row 0 is empty and the cursor is hidden.
        write("\u001b[?1049h\u001b[?25l\u001b[5;5Hvim")
        assertEquals(listOf("", "    vim", false), listOf(row(0), row(4), terminal.cursorVisible))
        write("\u001b[?1049l\u001b[?25h\r\n")
        // Back on the main screen, its text and both scrollback lines are as they were before the
        // alternate screen.
        assertEquals(listOf("L3", 2), listOf(row(0), terminal.scrollback.size))

        host.viewCall("clear")
        assertEquals(listOf("", 0, 0), listOf(row(0), terminal.scrollback.size, terminal.cursorRow))
    }

    @Test
    fun drawsColoursThroughTheThemeAndTheCursor() {
        // The theme replaces palette red and the default colours, so SGR 41 should paint #ff0000
        // and inverse video should paint white.
        host.viewProp("theme", mapOf("red" to "#ff0000", "background" to "#000000", "foreground" to "#ffffff", "cursor" to "#00ff00"))
        // Paints cells 0 to 3 as follows: palette red; 256-colour index 21, which is blue in the
        // standard xterm cube; true colour 1,2,3; and inverse of the defaults. Everything is then
        // reset, leaving the cursor on cell 4.
        write("\u001b[41m \u001b[48;5;21m \u001b[48;2;1;2;3m \u001b[0;7m \u001b[27;39;49m")
        fun pixels(): List<Int> {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples the centre pixel of each of the first five cells in the top row.
            return (0..4).map { bitmap.getPixel(((it + 0.5f) * view.cellWidth).toInt(), (view.cellHeight / 2).toInt()) }
        }
        val colours = listOf(Color.RED, Color.BLUE, Color.rgb(1, 2, 3), Color.WHITE)
        // With the default cursor style, the cursor cell shows the theme's cursor green.
        assertEquals(colours + Color.GREEN, pixels())
        host.viewProp("cursorStyle", "underline")
        // An underline cursor leaves the cell's centre in the black background.
        assertEquals(colours + Color.BLACK, pixels())
    }

    @Test
    fun typedKeysModifiersAndPasteBecomeInput() {
        host.viewCall("focusTerminal")
        // Text committed on this connection comes out as onInput, just like key presses.
        val connection = view.onCreateInputConnection(EditorInfo())
        key(KeyEvent.KEYCODE_ENTER)
        key(KeyEvent.KEYCODE_DEL)
        key(KeyEvent.KEYCODE_TAB)
        key(KeyEvent.KEYCODE_ESCAPE)
        key(KeyEvent.KEYCODE_DPAD_UP)
        // Application cursor mode (CSI ?1h) turns left arrow into ESC O D instead of ESC [ D.
        write("\u001b[?1h")
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Ctrl+A is sent as control code 1.
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        // The committed newline is sent as a carriage return.
        connection.commitText("ls\n", 1)
        // The on-screen Ctrl turns the next committed c into control code 3. The B that follows
        // carries no Ctrl, only the ESC prefix that Meta adds.
        host.viewCall("setControlModifier", true)
        connection.commitText("c", 1)
        host.viewCall("setMetaModifier", true)
        key(KeyEvent.KEYCODE_B)
        host.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "echo hi\n"))
        host.viewCall("pasteClipboard")
        // With editing off, Enter emits nothing, so the expected list ends with the paste.
        host.viewProp("terminalEditable", false)
        key(KeyEvent.KEYCODE_ENTER)
        val expected = listOf("\r", "\u007f", "\t", "\u001b", "\u001b[A", "\u001bOD", "\u0001", "ls\r", "\u0003", "\u001bb", "echo hi\r")
        assertEquals(expected, events("onInput").map { it!!["data"] })
    }

    // The view commands' closures take the view from the arguments and settle the promise.
    @Test
    fun commandClosuresRunOnTheViewAndSettle() {
        // Each closure gets the view as its only argument and must resolve its promise with null.
        host.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "pwd"))
        write("x")
        listOf(
            FocusTerminalPromiseFunction(),
            PasteClipboardPromiseFunction(),
            ClearPromiseFunction(),
            RefreshTerminalLayoutPromiseFunction(),
            BlurTerminalPromiseFunction(),
        ).forEach { closure -> assertEquals(null, host.invoke({ args, promise -> closure(args.toTypedArray(), promise) }, listOf(view))) }
        // Only paste emits input: focus, clear, refresh and blur send none, and write() never
        // does.
        assertEquals(listOf("pwd"), events("onInput").map { it!!["data"] })
        // clear ran after the write, so row 0 is empty.
        assertEquals("", row(0))
    }

    @Test
    fun layoutChangesSendResizeEvents() {
        // The first onResize carries 1080 by 720 divided by the cell size and truncated; for
        // example, a cell 20 wide gives 54 columns.
        val size = mapOf("cols" to (1080 / view.cellWidth).toInt(), "rows" to (720 / view.cellHeight).toInt())
        assertEquals(listOf(size), events("onResize"))
        host.viewProp("fontFamily", "builtin:ubuntu-mono")
        // A font file that does not exist is accepted without an error.
        host.viewProp("fontFileUri", "/missing/font.ttf")
        host.viewProp("fontSize", 26.0)
        host.viewCall("refreshTerminalLayout")
        val last = events("onResize").last()!!
        // The three font props and the refresh add exactly one resize event, and it matches the
        // terminal's new grid.
        assertEquals(2, events("onResize").size)
        assertEquals(last, mapOf("cols" to terminal.cols, "rows" to terminal.rows))
    }

    @Test
    fun heldDragSendsRepeatedArrowKeys() {
        // Touches down, makes a 5-pixel move and holds for DIRECTION_DELAY.
        touch(MotionEvent.ACTION_DOWN, 500f, 300f)
        touch(MotionEvent.ACTION_MOVE, 505f, 300f)
        idle(DIRECTION_DELAY)
        touch(MotionEvent.ACTION_MOVE, 600f, 300f)
        idle(DIRECTION_REPEAT)
        // The drag turns upward, with y falling by 150, and then lifts; three repeat periods later
        // no further arrow has been sent.
        touch(MotionEvent.ACTION_MOVE, 620f, 150f)
        touch(MotionEvent.ACTION_UP, 620f, 150f)
        idle(DIRECTION_REPEAT * 3)
        // onDirection fires once per direction. Input gets two right arrows while the drag is held
        // to the right and one up arrow after it turns.
        assertEquals(listOf("right", "up"), events("onDirection").map { it!!["direction"] })
        assertEquals(listOf("\u001b[C", "\u001b[C", "\u001b[A"), events("onInput").map { it!!["data"] })
    }
}

/**
 * These are main-looper idle times in heldDragSendsRepeatedArrowKeys; the number of repeated
 * arrows that test expects depends on them.
 */
private const val DIRECTION_DELAY = 420L
private const val DIRECTION_REPEAT = 220L
