/*
 * Sets the view's font size, and a null value becomes 13.0.
 */
package app.zentelin.ssh


internal object FontSizeSetter : Function2<ZentelinTerminalView, Double?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Double?) {
      view.fontSize = value ?: 13.0
    }
  }
