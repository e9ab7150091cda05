package app.bridge

/** The state object that ProviderFactory kind 0 creates; nothing in the program reads a member of it. */
class BridgeState
