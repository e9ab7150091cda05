// Stand-in for renamed camera interop settings (app/bridge/DispatchRunnable kinds 23, 24, 27, 28): the
// options to apply, and what applies them.
package config

class CaptureSettings(val options: Map<String, Any?>)

interface ConfigDelegate {
    fun applyConfig(settings: CaptureSettings)
}
