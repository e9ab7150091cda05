package app.effects

/** Look loading; an instance of [kind] 2 is the lock of the look schema (Look.lock). */
class EffectFactory(val kind: Int)
