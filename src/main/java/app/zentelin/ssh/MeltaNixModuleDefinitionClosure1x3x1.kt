/*
 * Sets terminalEditable on the view: a null or true value sets it, and only false clears it.
 */
package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x1 : (ZentelinTerminalView, Boolean?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.terminalEditable = value != false;
  }
}
