// Stand-in for expo-modules-core's AsyncFunction(...).Coroutine { }: the body runs as a suspending function.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import kotlin.reflect.typeOf

/**
 * Unlike Expo, which converts arguments and has forms for other argument counts, this stub has
 * only the four-argument form and casts arguments as given.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2, P3) -> R,
) = owner.register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
  body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
}
