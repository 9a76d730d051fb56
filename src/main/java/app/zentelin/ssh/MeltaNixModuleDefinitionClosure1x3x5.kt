package app.zentelin.ssh

internal object MeltaNixModuleDefinitionClosure1x3x5 : (view: ZentelinTerminalView, value: String?) -> Unit {
  override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.fontFileUri = value;
  }
}
