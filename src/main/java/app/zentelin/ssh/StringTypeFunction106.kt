/*
 * Supplies the reflected KType of a non-null String on each call.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeFunction106 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
  }
