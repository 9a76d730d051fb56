package app.zentelin.ssh

import kotlin.jvm.functions.Function2

internal object ThemeSetter : Function2<ZentelinTerminalView, Map<String, String>?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Map<String, String>?) {
      view.theme = value.orEmpty()
    }
  }
