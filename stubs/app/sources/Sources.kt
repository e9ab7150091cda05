// Stand-ins for renamed value sources of app/render/DispatchTask kinds 12-14.
package app.sources

class CallbackSource(val callback: (Boolean) -> Unit)

class ValueSource(val value: Any?)

class ItemSource(val item: Any?)
