// Stand-in for a renamed library internal that CallbackDispatch kind 15 reads: a holder of a value.
package L

class y_2(@JvmField val m: Any?)
