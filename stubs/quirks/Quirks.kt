// Stand-in for the camera library's quirk settings and quirk source (app/bridge/ProviderFactory kind 4
// and its QuirkSource constructor).
package quirks

class QuirkSettings

interface QuirkSource
