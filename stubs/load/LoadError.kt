// Stand-in for a service connection's error (SwitchRunnable kind 24 times a connection out).
package load

enum class LoadError { TIMED_OUT }
