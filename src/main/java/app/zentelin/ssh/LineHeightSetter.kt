/*
 * Sets the view's line height, with 1.25 used when the value is null.
 */
package app.zentelin.ssh


internal object LineHeightSetter : Function2<ZentelinTerminalView, Double?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Double?) {
      view.lineHeight = value ?: 1.25
    }
  }
