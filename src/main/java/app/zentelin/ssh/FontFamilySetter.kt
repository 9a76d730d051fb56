/*
 * Sets the view's font family, falling back to DEFAULT_TERMINAL_FONT_FAMILY when the value is
 * null.
 */
package app.zentelin.ssh


internal object FontFamilySetter : Function2<ZentelinTerminalView, String?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.fontFamily = value ?: DEFAULT_TERMINAL_FONT_FAMILY
    }
  }
