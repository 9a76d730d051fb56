package app.zentelin.ssh

class MeltaNixModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure76x10x9 : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        (args[0] as ZentelinTerminalView).focusTerminal()
    }
}
