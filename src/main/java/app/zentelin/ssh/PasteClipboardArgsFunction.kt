/*
 * Pastes the clipboard into the ZentelinTerminalView passed as args[0], returning nothing.
 */
package app.zentelin.ssh

public class PasteClipboardArgsFunction :
    Function1<Array<out Any?>, Unit> {
    override operator fun invoke(args: Array<out Any?>) {
        (args[0] as ZentelinTerminalView).pasteClipboard()
    }
}
