// Stand-in for a player's renamed timeline period (app/bridge/DispatchRunnable kind 2).
package timeline

class TimelinePeriod(val index: Int)
