/*
 * Every invocation hands back typeOf<String>(), describing non-nullable String values.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeFunction126 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
  }
