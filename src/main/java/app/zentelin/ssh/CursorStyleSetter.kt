package app.zentelin.ssh

import kotlin.jvm.functions.Function2

internal object CursorStyleSetter : Function2<ZentelinTerminalView, String?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.cursorStyle = value ?: "block"
    }
  }
