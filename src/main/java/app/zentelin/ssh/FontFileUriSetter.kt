/*
 * Passes the font file URI to the view unchanged, including null.
 */
package app.zentelin.ssh


internal object FontFileUriSetter : Function2<ZentelinTerminalView, String?, Unit> {
    override fun invoke(view: ZentelinTerminalView, value: String?) {
      view.fontFileUri = value
    }
  }
