/*
 * One effect entry: nullable id and data, timestamp, display name, type code.
 */
package app.render

class EffectItem(val id: String?, val data: ByteArray?, val timestamp: Long, val displayName: String, val type: Int)
