// Stand-in for the webview_flutter plug-in's instance manager: the Android objects Dart knows by id.
package webview

class InstanceManager {
    private val instances = HashMap<Long, Any>()

    fun getInstance(identifier: Long): Any? = instances[identifier]

    fun containsInstance(instance: Any?): Boolean = instances.containsValue(instance)
}
