/*
 * Applies a font size to the view, falling back to 13.0 when the value is null.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x2 : (ZentelinTerminalView, Double?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: Double?) {
      view.fontSize = value ?: 13.0;
  }
}
