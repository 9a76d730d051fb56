/*
 * Applies a cursor style string to the view, with "block" used when the value is null.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x7 : (ZentelinTerminalView, String?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.cursorStyle = value ?: "block";
  }
}
