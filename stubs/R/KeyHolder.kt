// Stand-in for a renamed camera library internal that CallbackDispatch kind 12 reads: a holder of a key.
package R

class M_2(@JvmField val a: Any?)
