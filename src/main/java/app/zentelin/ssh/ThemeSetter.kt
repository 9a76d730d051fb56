/*
 * Gives the view its theme color map, replacing a null value with an empty map.
 */
package app.zentelin.ssh


internal object ThemeSetter : Function2<ZentelinTerminalView, Map<String, String>?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: Map<String, String>?) {
      view.theme = value.orEmpty()
    }
  }
