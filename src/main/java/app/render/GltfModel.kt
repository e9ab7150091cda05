package app.render

/** A parsed binary glTF model (parseGlb): meshes, materials, embedded images, scene joints, skins, animations. */
class GltfModel(
    val meshes: List<Polygon>,
    val materials: List<ItemGeometry>,
    val images: List<BinaryPayload>,
    val joints: List<SampleBatch>,
    val skins: List<IndexedWeights>,
    val animations: List<LabeledValues>
)

/** One mesh primitive: triangles over positions (xyz), normals, optional UVs, skin and morph targets. */
class Vertex(
    val positions: FloatArray,
    val normals: FloatArray,
    val texCoords: FloatArray?,
    val indices: IntArray,
    val material: Int,
    val joints: IntArray?,
    val weights: FloatArray?,
    val morphTargets: List<FloatPair>
)

/** One animation channel: keyframe times and values of one path (0 translation, 1 rotation, 2 scale, 3 weights) of one joint. */
class Channel(val joint: Int, val path: Int, val step: Boolean, val input: FloatArray, val output: FloatArray, val comps: Int)

/** Accessor values: floats for float and normalized components, ints otherwise. */
class AccessorData(val floats: FloatArray?, val indices: IntArray?, val count: Int)

/** One allowed accessor format. */
class Accessor_Spec(val type: String, val componentType: Long, val normalized: Boolean)

class BufferView(val offset: Long, val length: Long, val stride: Long)
