// Stand-in for a library's state holder whose pending and current values SwitchRunnable kind 10
// clears.
package saver

class SaverModeMapping(var pending: Any?, var current: Any?)
