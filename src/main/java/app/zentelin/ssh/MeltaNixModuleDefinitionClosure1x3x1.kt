package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x1 : (view: ZentelinTerminalView, value: Boolean?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.terminalEditable = value != false;
  }
}
