// Stand-in for an effects event relay that the project names only in CallbackTask kind 12 (no file
// of the project defines or sends it): an event, the relay that holds a listener, the listener.
package app.effects

class EffectEvent(val name: String, val payload: Any?)
