/*
 * Holds a code string and a message string as a GlUtil subclass.
 */
package app.render

class GlShaderError(val code: String, val message: String) : GlUtil()
