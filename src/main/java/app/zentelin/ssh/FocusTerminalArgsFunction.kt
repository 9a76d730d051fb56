package app.zentelin.ssh

/**
 * Takes Array<Any?> and casts args[0] to the view; any other value throws.
 */
class FocusTerminalArgsFunction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        (args[0] as ZentelinTerminalView).focusTerminal()
    }
}
