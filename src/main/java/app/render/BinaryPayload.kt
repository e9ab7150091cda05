package app.render

/** Binary data with its MIME type. */
class BinaryPayload(val mimeType: String, val data: ByteArray?)
