// Stand-in for a plug-in's generated message codec (app/bridge/ProviderFactory creates it).
package playerapi

import io.flutter.plugin.common.StandardMessageCodec

class PlayerApiCodec : StandardMessageCodec()
