package app.camera

/** A linked GL program of one engine pass, with the vertex size its draws use. */
class ShaderProgram(val program: Int, val vertexSize: Int)
