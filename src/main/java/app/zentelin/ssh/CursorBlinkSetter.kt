package app.zentelin.ssh

import kotlin.jvm.functions.Function2

internal object CursorBlinkSetter : Function2<ZentelinTerminalView, Boolean?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.cursorBlink = value ?: true
    }
  }
