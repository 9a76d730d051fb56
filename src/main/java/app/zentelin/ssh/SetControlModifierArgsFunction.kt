/*
 * Sets the control modifier on the view in args[0] from the Boolean in args[1]; fewer than two
 * arguments throws.
 */
package app.zentelin.ssh

public class SetControlModifierArgsFunction :
    Function1<Array<out Any?>, Unit> {
    override operator fun invoke(args: Array<out Any?>) {
        (args[0] as ZentelinTerminalView).setControlModifier(args[1] as Boolean)
    }
}
