// Stand-in for a renamed model made from one source value (app/render/DispatchTask kinds 13-14).
package app.models

class SourceModel(val value: Any?)
