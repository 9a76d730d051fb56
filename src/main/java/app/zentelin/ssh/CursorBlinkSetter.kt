/*
 * Sets the view's cursor blinking, and a null value becomes true.
 */
package app.zentelin.ssh


internal object CursorBlinkSetter : Function2<ZentelinTerminalView, Boolean?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.cursorBlink = value ?: true
    }
  }
