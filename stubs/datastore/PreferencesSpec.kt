// Stand-in for a renamed androidx.datastore preferences store declaration (its name).
package datastore

class PreferencesSpec(val name: String)
