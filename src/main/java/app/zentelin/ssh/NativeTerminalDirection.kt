/*
 * Maps each arrow direction to its Android D-pad key code and to a lowercase event name such as
 * "up".
 */
package app.zentelin.ssh

import android.view.KeyEvent
import java.util.Locale

enum class NativeTerminalDirection(
    val inputKeyCode: Int,
) {
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT);

    /**
     * Locale.ROOT avoids locale rules such as the Turkish dotless i in "right".
     */
    val eventValue: String get() = name.lowercase(Locale.ROOT)

    val isHorizontal: Boolean get() = this == LEFT || this == RIGHT
}
