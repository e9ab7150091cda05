// Stand-in for the PAG plug-in's data loader; app/bridge/ProviderFactory kind 6 is its lazy instance.
package com.example.flutter_pag_plugin

class DataLoadHelper {
    companion object {
        @JvmStatic
        fun c(): DataLoadHelper = DataLoadHelper()
    }
}
