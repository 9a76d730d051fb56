/*
 * Sets whether the terminal view accepts edits, and a null value becomes true.
 */
package app.zentelin.ssh


internal object TerminalEditableSetter : Function2<ZentelinTerminalView, Boolean?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Boolean?) {
      view.terminalEditable = value ?: true
    }
  }
