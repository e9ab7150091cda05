// Stand-in for a renamed holder of the camera pipe (lazy), coordinator and policy (app/effects/LazyFactory kind 1).
package app.deps

class ComponentHolder(val pipe: Any?, val coordinator: Any?, val policy: Any?)
