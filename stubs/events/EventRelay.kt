// Stand-in for the effects event relay named only in CallbackTask kind 12 (see app/effects/EffectEvent.kt).
package events

class EventRelay(val listener: Any?)
