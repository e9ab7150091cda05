package app.render

/** GL state of the 3D model pass (the look's glTF models and the head occluder); ReleaseAction's init fills it. */
class ModelDrawState {
    var baseProgramId = 0
    var skinnedProgramId = 0
    /** Attribute locations: position, normal, texcoord, joints, weights. */
    val skinnedAttribs = IntArray(5)
    val skinnedUniforms = HashMap<String, Int>()
    val baseAttribs = IntArray(3)
    val baseUniforms = HashMap<String, Int>()
    var defaultTextureId = 0
    var animNodes: List<*> = emptyList<Any?>()
    var meshes: List<*> = emptyList<Any?>()
    /** The occluder program: position attribute, MVP and colour uniforms. */
    var programId = 0
    var positionAttrib = -1
    var mvpLocation = -1
    var colorLocation = -1
    val translation = FloatArray(3)
    var indexBufferId = 0
    var faceIndexCount = 0
    var vertexBufferId = 0
    var overlayVertexBuffer = 0
    var overlayIndexBuffer = 0
    var overlayIndexCount = 0
    var framebufferId = 0
    var textureId = 0
    var depthBufferId = 0
    var fboWidth = 0
    var fboHeight = 0
}
