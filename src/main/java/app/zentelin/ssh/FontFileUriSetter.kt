package app.zentelin.ssh

import kotlin.jvm.functions.Function2

internal object FontFileUriSetter : Function2<ZentelinTerminalView, String?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.fontFileUri = value
    }
  }
