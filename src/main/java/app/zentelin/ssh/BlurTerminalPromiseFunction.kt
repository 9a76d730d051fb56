/*
 * Blurs the ZentelinTerminalView passed first, then resolves the Expo promise with null once
 * blurTerminal returns.
 */
package app.zentelin.ssh

import expo.modules.kotlin.Promise

public class BlurTerminalPromiseFunction :
    Function2<Array<out Any?>, Promise, Unit> {
    override operator fun invoke(args: Array<out Any?>, promise: Promise) {
        (args[0] as ZentelinTerminalView).blurTerminal()
        promise.resolve(null)
    }
}
