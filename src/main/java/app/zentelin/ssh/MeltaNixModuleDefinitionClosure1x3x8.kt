/*
 * Sets cursorBlink on the view: a null or true value sets it, and only false clears it.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x8 : (ZentelinTerminalView, Boolean?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.cursorBlink = value != false;
  }
}
