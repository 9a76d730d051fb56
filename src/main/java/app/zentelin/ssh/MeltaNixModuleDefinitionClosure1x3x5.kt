/*
 * Passes the font file URI to the view as given, with no default substituted for null.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x5 : (ZentelinTerminalView, String?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.fontFileUri = value;
  }
}
