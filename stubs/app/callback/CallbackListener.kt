// Stand-in for a renamed value listener named by app/render/CallbackAdapter's last kind: the values
// posted to its [handler] reach [onValue].
package app.callback

open class CallbackListener(val handler: Any?, val onValue: (Double) -> Unit)
