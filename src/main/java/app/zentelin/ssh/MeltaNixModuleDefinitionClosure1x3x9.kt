/*
 * Applies a string-to-string theme map to the view, substituting an empty map when the value is
 * null.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x9 : (ZentelinTerminalView, Map<String, String>?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: Map<String, String>?) {
      view.theme = value ?: emptyMap();
  }
}
