package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MeltaNixModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure76x10x8 : () -> KType {
    override fun invoke(): KType = typeOf<ZentelinTerminalView>()
}
