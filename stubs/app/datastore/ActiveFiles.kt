// Stand-in for a renamed datastore registry of the files in use (app/render/DispatchTask kind 8
// removes one under [lock]).
package app.datastore

object ActiveFiles {
    val lock = Any()
    val paths = LinkedHashSet<String>()
}
