// Stand-in for a renamed camera library internal that CallbackDispatch kind 12 compares: a key.
package h0

class e_2
