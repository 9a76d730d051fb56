/*
 * Sets the view's cursor style, using "block" when the value is null.
 */
package app.zentelin.ssh


internal object CursorStyleSetter : Function2<ZentelinTerminalView, String?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.cursorStyle = value ?: "block"
    }
  }
