/*
 * Sets the view's scrollback row count, falling back to DEFAULT_TERMINAL_SCROLLBACK_ROWS when the
 * value is null.
 */
package app.zentelin.ssh


internal object ScrollbackSetter : Function2<ZentelinTerminalView, Int?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Int?) {
      view.scrollback = value ?: DEFAULT_TERMINAL_SCROLLBACK_ROWS
    }
  }
