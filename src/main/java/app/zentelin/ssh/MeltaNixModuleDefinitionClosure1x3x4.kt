/*
 * Applies a font family to the view, using DEFAULT_TERMINAL_FONT_FAMILY when the value is null.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x4 : (ZentelinTerminalView, String?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.fontFamily = value ?: DEFAULT_TERMINAL_FONT_FAMILY;
  }
}
