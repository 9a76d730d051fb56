/*
 * Emulates a terminal screen for a shell's output. write decodes code points and feeds them
 * through a small state machine with ground, escape, CSI, string and skip-one states, which either
 * prints characters or runs cursor, erase, scroll, mode and colour commands on a grid of
 * TerminalCell rows. Lines that scroll off row 0 of the main screen go into a bounded scrollback.
 * The alternate screen, entered through modes 47, 1047 and 1049, parks the main grid in mainScreen
 * and never feeds the scrollback. The pen carries the current attributes into printed and erased
 * cells, and wrapPending holds back the line feed after the last column until the next printed
 * character.
 */
package app.zentelin.ssh

import kotlin.math.max
import kotlin.math.min

// One character cell: its text ("" on the right half of a wide character) and its pen. Colours are -1 for the
// theme's default, 0..255 for the palette, TRUE_COLOR or 0xRRGGBB for a true colour.
data class TerminalCell(
    val text: String = " ",
    val fg: Int = -1,
    val bg: Int = -1,
    val bold: Boolean = false,
    val underline: Boolean = false,
    val inverse: Boolean = false,
)

/**
 * Bit 24 lies above any 0xRRGGBB, so true colours never collide with palette indices; for example,
 * 38;2;255;0;0 gives 0x1FF0000.
 */
const val TRUE_COLOR = 0x1000000

private const val GROUND = 0
private const val ESCAPE = 1
private const val CSI = 2
private const val STRING = 3
private const val STRING_ESCAPE = 4
/**
 * SKIP_ONE swallows the single character that follows ESC ( ) * + # % or space.
 */
private const val SKIP_ONE = 5

// The screen, the scrollback and the parser of what a shell writes to a terminal.
class TerminalEmulator(scrollbackLimit: Int) {
    var cols = 80
        private set
    var rows = 24
        private set
    /**
     * Oldest line first: pushScrollback appends at the end and trimming drops from the front, so
     * line(-1) is the newest line.
     */
    val scrollback = ArrayDeque<Array<TerminalCell>>()
    var scrollbackLimit = scrollbackLimit
        set(value) {
            // Negative limits become 0, which empties the scrollback at once.
            field = max(0, value)
            trimScrollback()
        }
    private var screen = blankScreen()
    /**
     * Non-null only while the alternate screen is shown; it then holds the main grid.
     */
    private var mainScreen: MutableList<Array<TerminalCell>>? = null
    var cursorRow = 0
        private set
    var cursorCol = 0
        private set
    var cursorVisible = true
        private set
    var applicationCursorKeys = false
        private set
    private var pen = TerminalCell()
    /**
     * Set when a character fills the last column; the cursor stays on that column and the line
     * feed waits for the next printed character.
     */
    private var wrapPending = false
    /**
     * top and bottom are the 0-based, inclusive rows of the scroll region.
     */
    private var top = 0
    private var bottom = rows - 1
    /**
     * Cursor row, column and pen, shared by ESC 7/8, CSI s/u and mode 1049.
     */
    private var saved = Triple(0, 0, pen)
    private var state = GROUND
    private val params = StringBuilder()

    // A line of the screen (0 until rows) or of the scrollback (-scrollback.size until 0).
    fun line(index: Int): Array<TerminalCell> = if (index < 0) scrollback[scrollback.size + index] else screen[index]

    /**
     * Keeps the pen, scroll region and modes; while the alternate screen is active, only the
     * alternate grid is replaced.
     */
    fun clear() {
        scrollback.clear()
        screen = blankScreen()
        cursorRow = 0
        cursorCol = 0
        wrapPending = false
    }

    fun resize(newCols: Int, newRows: Int) {
        // Drops just enough top rows to keep the cursor's row; for example, cursor row 23 with
        // newRows 10 drops 14 rows, keeps old rows 14..23 and puts the cursor on row 9.
        val dropped = max(0, cursorRow + 1 - newRows)
        // On the alternate screen the dropped rows are discarded rather than sent to the
        // scrollback.
        if (mainScreen == null) screen.take(dropped).forEach(::pushScrollback)
        screen = fit(screen, dropped, newCols, newRows)
        mainScreen = mainScreen?.let { fit(it, 0, newCols, newRows) }
        cols = newCols
        rows = newRows
        top = 0
        bottom = rows - 1
        cursorRow = min(cursorRow - dropped, rows - 1)
        cursorCol = min(cursorCol, cols - 1)
        wrapPending = false
    }

    /**
     * The parser state lives between calls, so a sequence split across two writes carries on where
     * it stopped; surrogate pairs are read as one code point.
     */
    fun write(text: String) {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            when (state) {
                GROUND -> ground(cp)
                ESCAPE -> escape(cp)
                CSI -> when {
                    // ESC inside a CSI abandons that sequence and starts a new escape.
                    cp == 0x1b -> state = ESCAPE
                    cp in 0x40..0x7e -> {
                        state = GROUND
                        csi(cp.toChar())
                    }
                    // Control characters inside a CSI run at once without ending the sequence.
                    cp < 0x20 -> ground(cp)
                    else -> params.appendCodePoint(cp)
                }
                // String contents (OSC, DCS and the like) are discarded until BEL or ESC \.
                STRING -> if (cp == 7) state = GROUND else if (cp == 0x1b) state = STRING_ESCAPE
                // ESC followed by anything other than a backslash is handled as a new escape.
                STRING_ESCAPE -> if (cp == '\\'.code) state = GROUND else escape(cp)
                SKIP_ONE -> state = GROUND
            }
        }
    }

    /**
     * The DEL/C1 range 0x7f..0x9f and any control character not listed here are ignored.
     */
    private fun ground(cp: Int) {
        when (cp) {
            0x1b -> state = ESCAPE
            '\r'.code -> moveTo(cursorRow, 0)
            '\n'.code, 0x0b, 0x0c -> lineFeed()
            8 -> moveTo(cursorRow, cursorCol - 1)
            '\t'.code -> moveTo(cursorRow, (cursorCol / 8 + 1) * 8)
            else -> if (cp >= 0x20 && cp !in 0x7f..0x9f) print(cp)
        }
    }

    private fun escape(cp: Int) {
        // Returning to GROUND first means an unknown final character simply ends the escape.
        state = GROUND
        when (cp.toChar()) {
            '[' -> {
                params.clear()
                state = CSI
            }
            ']', 'P', 'X', '^', '_' -> state = STRING
            '(', ')', '*', '+', '#', '%', ' ' -> state = SKIP_ONE
            '7' -> saved = Triple(cursorRow, cursorCol, pen)
            '8' -> restoreCursor()
            'D' -> lineFeed()
            'E' -> {
                moveTo(cursorRow, 0)
                lineFeed()
            }
            'M' -> if (cursorRow == top) scrollDown(1) else moveTo(cursorRow - 1, cursorCol)
            'c' -> {
                // Full reset: the main grid and the scrollback are discarded and a fresh blank
                // screen is shown; the saved cursor is kept.
                mainScreen = null
                pen = TerminalCell()
                cursorVisible = true
                applicationCursorKeys = false
                top = 0
                bottom = rows - 1
                clear()
            }
        }
    }

    private fun csi(final: Char) {
        // Sequences with a >, = or < prefix, or with intermediate bytes 0x20..0x2f, are dropped
        // whole; only ? passes.
        val marker = params.firstOrNull()?.takeIf { it in "?>=<" }
        if (marker != null && marker != '?' || params.any { it in ' '..'/' }) return
        // Empty or non-numeric fields count as 0 and ':' splits like ';', so "1;;5" gives [1, 0,
        // 5] and an empty sequence gives [0].
        val args = params.trimStart('?', '>', '=', '<').split(';', ':').map { it.toIntOrNull() ?: 0 }
        // Counts treat 0 or a missing value as 1.
        val n = args[0].coerceAtLeast(1)
        // Captured before the when; only @ and P use it.
        val row = screen[cursorRow]
        when (final) {
            'A' -> moveTo(cursorRow - n, cursorCol)
            'B', 'e' -> moveTo(cursorRow + n, cursorCol)
            'C', 'a' -> moveTo(cursorRow, cursorCol + n)
            'D' -> moveTo(cursorRow, cursorCol - n)
            'E' -> moveTo(cursorRow + n, 0)
            'F' -> moveTo(cursorRow - n, 0)
            'G', '`' -> moveTo(cursorRow, n - 1)
            'd' -> moveTo(n - 1, cursorCol)
            'H', 'f' -> moveTo(n - 1, args.getOrElse(1) { 1 }.coerceAtLeast(1) - 1)
            'J' -> when (args[0]) {
                // Mode 0 erases from the cursor to the end, 1 from the start through the cursor
                // inclusive, 2 the whole grid, and 3 only the scrollback.
                0 -> {
                    erase(cursorRow, cursorCol, cols)
                    for (r in cursorRow + 1 until rows) erase(r, 0, cols)
                }
                1 -> {
                    erase(cursorRow, 0, cursorCol + 1)
                    for (r in 0 until cursorRow) erase(r, 0, cols)
                }
                2 -> for (r in 0 until rows) erase(r, 0, cols)
                3 -> scrollback.clear()
            }
            'K' -> when (args[0]) {
                0 -> erase(cursorRow, cursorCol, cols)
                1 -> erase(cursorRow, 0, cursorCol + 1)
                2 -> erase(cursorRow, 0, cols)
            }
            'L', 'M' -> if (cursorRow in top..bottom) {
                // Works only inside the scroll region and never moves more lines than lie from the
                // cursor to bottom; with bottom 23, cursor 20 and n 10, it moves 4 lines.
                repeat(min(n, bottom - cursorRow + 1)) {
                    if (final == 'L') {
                        screen.removeAt(bottom)
                        screen.add(cursorRow, blankLine())
                    } else {
                        screen.removeAt(cursorRow)
                        screen.add(bottom, blankLine())
                    }
                }
                moveTo(cursorRow, 0)
            }
            '@' -> {
                // Copies from the right end so that no cell is overwritten before it is read;
                // cells pushed past the last column are lost.
                for (c in cols - 1 downTo cursorCol + n) row[c] = row[c - n]
                erase(cursorRow, cursorCol, cursorCol + n)
            }
            'P' -> {
                // Shifts left, then blanks the last n columns; max keeps the erase from starting
                // left of the cursor when n is large.
                for (c in cursorCol until cols - n) row[c] = row[c + n]
                erase(cursorRow, max(cursorCol, cols - n), cols)
            }
            'X' -> erase(cursorRow, cursorCol, cursorCol + n)
            'S' -> scrollUp(n)
            'T' -> scrollDown(n)
            'r' -> {
                // A missing or 0 bottom means the last row, so "5;10" gives rows 4..9. An empty or
                // inverted region, including a top past the screen, falls back to the full screen.
                val last = args.getOrElse(1) { 0 }.takeIf { it > 0 } ?: rows
                top = n - 1
                bottom = min(last, rows) - 1
                if (top >= bottom) {
                    top = 0
                    bottom = rows - 1
                }
                moveTo(0, 0)
            }
            'm' -> if (marker == null) sgr(args)
            's' -> saved = Triple(cursorRow, cursorCol, pen)
            'u' -> restoreCursor()
            'h', 'l' -> if (marker != null) args.forEach { setMode(it, final == 'h') }
        }
    }

    /**
     * Reached only with the ? marker: 1 sets the cursor-key mode, 25 sets cursor visibility, and
     * 47/1047/1049 switch to or from the alternate screen.
     */
    private fun setMode(mode: Int, on: Boolean) {
        when (mode) {
            1 -> applicationCursorKeys = on
            25 -> cursorVisible = on
            47, 1047, 1049 -> {
                // Switching to the screen already shown does nothing, so repeated requests never
                // nest or lose the main grid.
                if (on == (mainScreen != null)) return
                // Only 1049 saves the cursor on entry and restores it on exit; 47 and 1047 leave
                // the cursor where it is.
                if (mode == 1049 && on) saved = Triple(cursorRow, cursorCol, pen)
                if (on) {
                    mainScreen = screen
                    screen = blankScreen()
                } else {
                    screen = mainScreen!!
                    mainScreen = null
                }
                if (mode == 1049 && !on) restoreCursor()
            }
        }
    }

    /**
     * An empty "m" arrives as [0] and resets the pen.
     */
    private fun sgr(args: List<Int>) {
        var i = 0
        while (i < args.size) {
            val p = args[i]
            pen = when (p) {
                0 -> TerminalCell()
                1 -> pen.copy(bold = true)
                22 -> pen.copy(bold = false)
                4 -> pen.copy(underline = true)
                24 -> pen.copy(underline = false)
                7 -> pen.copy(inverse = true)
                27 -> pen.copy(inverse = false)
                in 30..37 -> pen.copy(fg = p - 30)
                in 90..97 -> pen.copy(fg = p - 82)
                39 -> pen.copy(fg = -1)
                in 40..47 -> pen.copy(bg = p - 40)
                in 100..107 -> pen.copy(bg = p - 92)
                49 -> pen.copy(bg = -1)
                38, 48 -> {
                    // 5;N takes a palette index masked to 0..255, and 2;R;G;B packs a true colour,
                    // for example 38;2;10;20;30 gives fg 0x10A141E; i then skips the
                    // sub-parameters used.
                    val color = when (args.getOrNull(i + 1)) {
                        5 -> args.getOrNull(i + 2)?.and(0xff).also { i += 2 }
                        2 -> args.subList(min(i + 2, args.size), min(i + 5, args.size)).takeIf { it.size == 3 }
                            ?.let { (r, g, b) -> TRUE_COLOR or (r and 0xff shl 16) or (g and 0xff shl 8) or (b and 0xff) }
                            .also { i += 4 }
                        else -> null
                    }
                    // A malformed 38/48 leaves the pen unchanged.
                    if (color == null) pen else if (p == 38) pen.copy(fg = color) else pen.copy(bg = color)
                }
                else -> pen
            }
            i++
        }
    }

    /**
     * Width-0 characters join the previous cell's text instead of taking a cell. With a pending
     * wrap the cursor still sits on that cell, and a right half ("") steps left to its wide
     * character. At column 0 with no pending wrap, the character is dropped.
     */
    private fun print(cp: Int) {
        val text = String(Character.toChars(cp))
        val width = charWidth(cp)
        if (width == 0) {
            var col = if (wrapPending) cursorCol else cursorCol - 1
            if (col > 0 && screen[cursorRow][col].text.isEmpty()) col--
            if (col >= 0) screen[cursorRow][col] = screen[cursorRow][col].let { it.copy(text = it.text + text) }
            return
        }
        // A wide character that no longer fits wraps early; with 80 columns, one printed at column
        // 79 goes to the next line and leaves column 79 untouched.
        if (wrapPending || cursorCol + width > cols) {
            cursorCol = 0
            lineFeed()
        }
        val row = screen[cursorRow]
        row[cursorCol] = pen.copy(text = text)
        if (width == 2 && cursorCol + 1 < cols) row[cursorCol + 1] = pen.copy(text = "")
        // Example: a narrow character at column 79 of 80 sets wrapPending and keeps the cursor at
        // 79.
        wrapPending = cursorCol + width >= cols
        cursorCol = min(cursorCol + width, cols - 1)
    }

    private fun lineFeed() {
        wrapPending = false
        // Scrolls only when the cursor is on the region's bottom row; below the region the cursor
        // moves down until the last row and then stays.
        if (cursorRow == bottom) scrollUp(1) else if (cursorRow < rows - 1) cursorRow++
    }

    /**
     * Only lines leaving row 0 of the main screen reach the scrollback; the others are lost. The
     * count is capped at the region height, and new lines take the pen's background.
     */
    private fun scrollUp(n: Int) = repeat(min(n, bottom - top + 1)) {
        val line = screen.removeAt(top)
        if (top == 0 && mainScreen == null) pushScrollback(line)
        screen.add(bottom, blankLine())
    }

    /**
     * Lines pushed past the region's bottom are lost.
     */
    private fun scrollDown(n: Int) = repeat(min(n, bottom - top + 1)) {
        screen.removeAt(bottom)
        screen.add(top, blankLine())
    }

    /**
     * Every cursor move passes through here, so the cursor can never leave the grid, and any
     * pending wrap is cancelled.
     */
    private fun moveTo(row: Int, col: Int) {
        cursorRow = row.coerceIn(0, rows - 1)
        cursorCol = col.coerceIn(0, cols - 1)
        wrapPending = false
    }

    private fun restoreCursor() {
        pen = saved.third
        moveTo(saved.first, saved.second)
    }

    private fun erase(row: Int, from: Int, to: Int) {
        // The range is half-open, [from, to), clipped to the grid; erased cells keep only the
        // pen's background.
        for (c in max(0, from) until min(to, cols)) screen[row][c] = TerminalCell(bg = pen.bg)
    }

    private fun pushScrollback(line: Array<TerminalCell>) {
        scrollback.addLast(line)
        trimScrollback()
    }

    private fun trimScrollback() {
        while (scrollback.size > scrollbackLimit) scrollback.removeFirst()
    }

    private fun blankLine() = Array(cols) { TerminalCell(bg = pen.bg) }

    /**
     * Unlike blankLine, a new screen ignores the pen and uses default cells.
     */
    private fun blankScreen() = MutableList(rows) { Array(cols) { TerminalCell() } }

    /**
     * Row r of the result is row r + dropped of the source, cut or padded with default cells to
     * the new size.
     */
    private fun fit(lines: List<Array<TerminalCell>>, dropped: Int, newCols: Int, newRows: Int) =
        MutableList(newRows) { r -> lines.getOrNull(r + dropped).let { line -> Array(newCols) { line?.getOrNull(it) ?: TerminalCell() } } }
}

// Columns a code point takes: 0 for combining marks and format characters, 2 for East Asian wide ones and emoji.
private fun charWidth(cp: Int): Int = when {
    // Character.getType gives an Int; it is narrowed to compare with the Byte category constants.
    Character.getType(cp).toByte().let { it == Character.NON_SPACING_MARK || it == Character.ENCLOSING_MARK || it == Character.FORMAT } -> 0
    // && binds tighter than ||, so 0x303F is the one code point in 0x2E80..0xA4CF kept at width 1;
    // everything outside these ranges counts as width 1.
    cp in 0x1100..0x115F || cp in 0x2E80..0xA4CF && cp != 0x303F || cp in 0xAC00..0xD7A3 || cp in 0xF900..0xFAFF ||
        cp in 0xFE30..0xFE4F || cp in 0xFF00..0xFF60 || cp in 0xFFE0..0xFFE6 || cp in 0x1F300..0x1F64F ||
        cp in 0x1F900..0x1F9FF || cp in 0x20000..0x3FFFD -> 2
    else -> 1
}
