package app.zentelin.ssh

import kotlin.jvm.functions.Function2

internal object TerminalEditableSetter : Function2<ZentelinTerminalView, Boolean?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.terminalEditable = value ?: true
    }
  }
