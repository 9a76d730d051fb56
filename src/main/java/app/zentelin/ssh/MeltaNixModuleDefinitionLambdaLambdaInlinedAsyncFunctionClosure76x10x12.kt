package app.zentelin.ssh

public class MeltaNixModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure76x10x12 :
    Function1<Array<out Any?>, Unit> {
    override operator fun invoke(args: Array<out Any?>) {
        (args[0 /* view: ZentelinTerminalView */] as ZentelinTerminalView).blurTerminal()
    }
}
