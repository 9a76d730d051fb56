/*
 * Applies a line height to the view, falling back to 1.25 when the value is null.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x3 : (ZentelinTerminalView, Double?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: Double?) {
      view.lineHeight = value ?: 1.25;
  }
}
