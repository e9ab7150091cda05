// Stand-in for a renamed media manifest that can be filtered to a list of stream keys.
package manifest

interface CopyableManifest {
    fun copy(streamKeys: List<*>): Any
}
