/*
 * Parses a binary glTF 2.0 (.glb) byte array into a GltfModel, throwing EffectsException with an
 * error code for anything outside an accepted subset or over a fixed size cap. parseGlb reads the
 * header and chunks, decodes the JSON chunk with JsonParser, and checks every count cap before
 * reading any buffer data. Only then does it build materials, meshes, nodes, skins and animations,
 * in that order, because each later stage looks up earlier results by index. The read* helpers
 * turn JSON maps into typed values and fail on wrong types. readAccessor and readBufferView turn
 * accessor indices into arrays copied out of the BIN chunk, whose file offset they share through
 * an IntRef, while visitNode walks the node tree depth-first to assign the joint indices that
 * skins and animation channels refer to.
 */
package app.render

import com.zalrelin.effects.EffectsException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Default material whose factors stand in for absent material values. */
private val defaultMaterial = ItemGeometry()

// — generic readers —

private fun fail(code: String, message: String): Nothing = throw EffectsException(code, message)

/**
 * An absent key yields def. A present key whose value is anything but a String, a null value
 * included, fails, so a present null never falls back to def.
 */
private fun readString(obj: Map<String, Any?>, key: String, def: String): String =
    if (!obj.containsKey(key)) {
        def
    } else {
        when (val v = obj[key]) {
            is String -> v
            else -> fail("E_MODEL_PARSE", "'$key' is not a string")
        }
    }

/**
 * Only a Double value passes. Any other type fails, as do NaN and infinities. An absent key
 * returns def without any check.
 */
private fun readDouble(key: String, obj: Map<String, Any?>, def: Double): Double =
    if (!obj.containsKey(key)) {
        def
    } else {
        when (val v = obj[key]) {
            is Double -> if (v.isFinite()) v else fail("E_MODEL_PARSE", "'$key' is not a finite number")
            else -> fail("E_MODEL_PARSE", "'$key' is not a finite number")
        }
    }

/**
 * There is no default parameter: an absent key always reads as false.
 */
private fun readBoolean(key: String, obj: Map<String, Any?>): Boolean =
    if (!obj.containsKey(key)) {
        false
    } else {
        when (val v = obj[key]) {
            is Boolean -> v
            else -> fail("E_MODEL_PARSE", "'$key' is not a boolean")
        }
    }

/**
 * Built on readDouble, so the JSON value must be a number. A value equal to def is returned
 * without the integer check, which lets callers pass -1 as an "absent" marker. Any other value
 * must be whole and non-negative: 3.0 gives 3, while 2.5 or -2.0 fail.
 */
private fun readLong(obj: Map<String, Any?>, key: String, def: Long): Long {
    val v = readDouble(key, obj, def.toDouble())
    if (v != def.toDouble() && (!v.isFiniteInteger() || v < 0)) {
        fail("E_MODEL_PARSE", "'$key' is not a non-negative integer")
    }
    return v.toLong()
}

/**
 * An absent key gives an empty list, so loops over optional arrays simply run zero times.
 */
private fun readList(key: String, obj: Map<String, Any?>): List<Any?> =
    if (!obj.containsKey(key)) {
        emptyList()
    } else {
        when (val v = obj[key]) {
            is List<*> -> v
            else -> fail("E_MODEL_PARSE", "'$key' is not an array")
        }
    }

/**
 * With required = true, a missing key fails before anything returns, so callers' `!!` on such
 * results never throws. With required = false, an absent key gives null.
 */
private fun readObject(obj: Map<String, Any?>, key: String, required: Boolean): Map<String, Any?>? =
    if (!obj.containsKey(key)) {
        if (required) fail("E_MODEL_PARSE", "missing object '$key'") else null
    } else {
        when (val v = obj[key]) {
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (v as Map<String, Any?>)
            else -> fail("E_MODEL_PARSE", "'$key' is not an object")
        }
    }

/**
 * Returns element index as an object. The index must lie in the list and the element must be a
 * map, otherwise the call fails with the caller's tag. A -1 "absent" marker therefore fails here
 * too, for example a texture reference without an index.
 */
private fun requireObject(list: List<*>, index: Long, tag: String, what: String): Map<String, Any?> =
    (if (index in list.indices) list[index.toInt()] else null) as? Map<String, Any?>
        ?: fail(tag, "$what $index missing")

/**
 * Whole-number test through floor: 4.0 and -3.0 pass, 4.5 does not.
 */
private fun Double.isFiniteInteger(): Boolean = isFinite() && this == floor(this)

/**
 * Clamps into [0,1]: 1.7 gives 1.0 and -0.2 gives 0.0.
 */
private fun clamp01(v: Double): Double = min(1.0, max(0.0, v))

/** Unsigned little-endian 32-bit value at [at]. */
private fun u32(at: Int, buffer: ByteBuffer): Long = buffer.getInt(at).toLong() and 0xffffffffL

// — accessors —

private fun accessorCount(index: Long, accessors: List<*>): Long {
    // Reads only the declared count and touches no buffer data, so the cap sums in parseGlb can
    // use it before any accessor is decoded.
    val accessor = requireObject(accessors, index, "E_MODEL_ACCESSOR", "accessor")
    // The -1 default makes an absent count fall below 1 and fail, the same as a count of 0.
    val count = readLong(accessor, "count", -1)
    if (count < 1) fail("E_MODEL_ACCESSOR", "accessor $index: bad count")
    return count
}

/**
 * The allow-list per use: SCALAR u8/u16/u32 for indices, VEC3 f32 for
 * positions/normals, VEC2 f32/u8n/u16n for UVs, VEC4 u8/u16 for JOINTS,
 * VEC4 f32/u8n/u16n for WEIGHTS.
 */
private fun readAccessor(
    accessors: List<*>,
    binOffset: Ref.IntRef,
    buffer: ByteBuffer,
    bufferViews: List<*>,
    buffers: List<*>,
    bufferLen: Ref.LongRef,
    index: Long,
    allowed: List<Accessor_Spec>,
    what: String,
): AccessorData {
    val accessor = requireObject(accessors, index, "E_MODEL_ACCESSOR", "accessor")
    // Sparse storage is rejected outright, so every accessor is backed by a bufferView.
    if (accessor.containsKey("sparse")) fail("E_MODEL_UNSUPPORTED", "accessor $index: sparse")
    val componentType = readLong(accessor, "componentType", -1)
    val type = readString(accessor, "type", "")
    val normalized = readBoolean("normalized", accessor)
    val count = accessorCount(index, accessors)

    // componentType is a glTF code. 5126 and 5125 have 4-byte components, 5123 and 5122 have
    // 2-byte components, and 5121 and 5120 have 1-byte components. Any other code maps to 0 and
    // fails below.
    val cSize = when (componentType) {
        5126L, 5125L -> 4; 5123L, 5122L -> 2; 5121L, 5120L -> 1; else -> 0
    }
    // Components per element: a MAT4 element is 16 floats, which is how inverseBindMatrices come
    // through as one element per joint.
    val components = when (type) {
        "SCALAR" -> 1; "VEC2" -> 2; "VEC3" -> 3; "VEC4" -> 4
        "MAT2" -> 4; "MAT3" -> 9; "MAT4" -> 16; else -> 0
    }
    if (cSize == 0 || components == 0) fail("E_MODEL_ACCESSOR", "accessor $index: bad componentType/type")
    // An entry of allowed must match type, componentType and the normalized flag all at once. For
    // example, a normalized 5121 VEC2 passes uvSpec, but a non-normalized one does not.
    if (allowed.none { it.type == type && it.componentType == componentType && it.normalized == normalized }) {
        fail("E_MODEL_ACCESSOR", "accessor $index: $type/$componentType not allowed for $what")
    }

    val viewIndex = readLong(accessor, "bufferView", -1)
    // Unlike the glTF default of zero-filled data, a missing bufferView is rejected.
    if (viewIndex < 0) fail("E_MODEL_UNSUPPORTED", "accessor $index: no bufferView")
    val view = readBufferView(bufferViews, buffers, bufferLen, viewIndex)
    val off = readLong(accessor, "byteOffset", 0)
    val elementSize = cSize.toLong() * components
    // Stride 0 means tightly packed. A float VEC3 has elementSize 12, so stride 0 becomes 12,
    // while a view stride of 16 leaves 4 bytes of padding between elements.
    val stride = if (view.stride == 0L) elementSize else view.stride
    if (stride < elementSize) fail("E_MODEL_ACCESSOR", "accessor $index: stride < element size")
    val base = view.offset + off
    // Alignment is measured from the buffer start. A float accessor whose view offset plus
    // byteOffset is 6 fails, since 6 % 4 != 0.
    if (base % cSize != 0L || stride % cSize != 0L) fail("E_MODEL_ACCESSOR", "accessor $index: misaligned")
    // The last element must end inside the view. With count 10, stride 12, off 0 and elementSize
    // 12, this needs 12*9 + 0 + 12 = 120 <= view.length. With readBufferView's bound against the
    // buffer length and parseGlb's bound of that length against the BIN chunk, this keeps every
    // read below inside the BIN chunk.
    if (stride.toDouble() * (count - 1) + off + elementSize > view.length) {
        fail("E_MODEL_ACCESSOR", "accessor $index out of its bufferView")
    }

    // float and normalized components are read as floats, the rest as ints;
    // every float value must be finite.
    val count32 = count.toInt()
    val isFloat = componentType == 5126L
    // Exactly one of floats and ints is non-null: floats for 5126 or normalized data, ints
    // otherwise. Callers rely on this when they use `!!` on the matching field.
    val floats = if (isFloat || normalized) FloatArray(count32 * components) else null
    val ints = if (floats != null) null else IntArray(count32 * components)
    for (i in 0 until count32) {
        // The buffer wraps the whole file, so the BIN chunk's start in the file is added to the
        // buffer-relative position base + i*stride.
        val elementOffset = binOffset.element + (i * stride + base).toInt()
        for (c in 0 until components) {
            val at = elementOffset + c * cSize
            if (isFloat) {
                val v = buffer.getFloat(at)
                if (!v.isFinite()) {
                    fail("E_MODEL_ACCESSOR", "accessor $index: non-finite value")
                }
                floats!![i * components + c] = v
            } else {
                // 5121 is masked to 0..255 and 5123 to 0..65535. The else branch reads 4 bytes as
                // a signed Int, so a u32 value above Int.MAX_VALUE comes out negative; the index
                // check in parseGlb catches that.
                val raw = when (componentType) {
                    5121L -> buffer.get(at).toInt() and 0xff
                    5123L -> buffer.getShort(at).toInt() and 0xffff
                    else -> buffer.getInt(at)
                }
                if (normalized) {
                    // Unsigned bytes divide by 255 and unsigned shorts by 65535: byte 128 gives
                    // about 0.502, and short 65535 gives 1.0.
                    floats!![i * components + c] = (raw / if (componentType == 5121L) 255.0 else 65535.0).toFloat()
                } else {
                    ints!![i * components + c] = raw
                }
            }
        }
    }
    return AccessorData(floats, ints, count32)
}

/**
 * A view into the one embedded buffer; strides are 0 or 4..252 and
 * multiples of 4.
 */
private fun readBufferView(bufferViews: List<*>, buffers: List<*>, bufferLen: Ref.LongRef, index: Long): BufferView {
    val view = requireObject(bufferViews, index, "E_MODEL_ACCESSOR", "bufferView")
    // The view must name buffer 0, and the document must declare exactly one buffer. With no
    // buffers declared, every view fails here.
    if (readLong(view, "buffer", -1) != 0L || buffers.size != 1) fail("E_MODEL_ACCESSOR", "bufferView $index: bad buffer")
    val off = readLong(view, "byteOffset", 0)
    val len = readLong(view, "byteLength", -1)
    val stride = readLong(view, "byteStride", 0)
    // The view must lie within the declared buffer byteLength: offset 100 and length 50 need a
    // byteLength of at least 150. The sum is taken in Double, so large values cannot overflow.
    if (len < 1 || off.toDouble() + len > bufferLen.element) fail("E_MODEL_ACCESSOR", "bufferView $index out of the buffer")
    // Example: a stride of 12 passes, while 6 (not a multiple of 4) and 256 (above 252) fail.
    if (stride != 0L && (stride < 4 || stride > 252 || stride % 4 != 0L)) {
        fail("E_MODEL_ACCESSOR", "bufferView $index: bad byteStride")
    }
    return BufferView(off, len, stride)
}

// — NORMAL generation —

private fun writeNormalized(out: FloatArray, at: Int, x: Double, y: Double, z: Double) {
    val length = sqrt(x * x + y * y + z * z)
    // The length is 0 for a vertex that no index references, or one whose triangles all have zero
    // area.
    if (length > 0) {
        out[at] = (x / length).toFloat()
        out[at + 1] = (y / length).toFloat()
        out[at + 2] = (z / length).toFloat()
    } else {
        // degenerate normal: fall back to +Z
        out[at] = 0f
        out[at + 1] = 0f
        out[at + 2] = 1f
    }
}

/**
 * Area-weighted vertex normals for primitives that have none: each triangle's
 * cross product is added to its three corners, then normalized per vertex.
 */
private fun computeNormals(
    positions: FloatArray,
    indices: IntArray,
): FloatArray {
    // Sums are kept in Double to limit rounding while many triangles add into one vertex.
    val normals = DoubleArray(positions.size)
    var t = 0
    while (t < indices.size) {
        // Each index is turned into the offset of that vertex's x in positions. This relies on
        // parseGlb having already checked that indices.size is a multiple of 3 and that every
        // index is below the vertex count.
        val pa = intArrayOf(indices[t] * 3, indices[t + 1] * 3, indices[t + 2] * 3)
        val ux = positions[pa[1]].toDouble() - positions[pa[0]]
        val uy = positions[pa[1] + 1].toDouble() - positions[pa[0] + 1]
        val uz = positions[pa[1] + 2].toDouble() - positions[pa[0] + 2]
        val vx = positions[pa[2]].toDouble() - positions[pa[0]]
        val vy = positions[pa[2] + 1].toDouble() - positions[pa[0] + 1]
        val vz = positions[pa[2] + 2].toDouble() - positions[pa[0] + 2]
        // Cross product u × v, where u = b − a and v = c − a. Its length is twice the triangle's
        // area, which weights larger faces more. For a=(0,0,0), b=(1,0,0), c=(0,1,0) it gives
        // (0,0,1), so the winding a→b→c sets the direction.
        val nx = uy * vz - uz * vy
        val ny = uz * vx - ux * vz
        val nz = ux * vy - uy * vx
        for (a in pa) {
            normals[a] += nx
            normals[a + 1] += ny
            normals[a + 2] += nz
        }
        t += 3
    }
    // Every vertex gets a unit normal, including vertices that no triangle uses; those get +Z.
    val out = FloatArray(positions.size)
    var i = 0
    while (i < positions.size) {
        writeNormalized(out, i, normals[i], normals[i + 1], normals[i + 2])
        i += 3
    }
    return out
}

// — nodes —

/**
 * Depth-first walk that turns each reached node into a joint. Fails past
 * depth 32 (which also bounds the recursion) or on a node reached twice, and
 * counts the drawn primitives, vertices and triangles.
 */
private fun visitNode(
    visited: BooleanArray,
    joints: ArrayList<SampleBatch>,
    nodes: List<Node>,
    nodeToJoint: IntArray,
    meshes: List<Polygon>,
    drawnPrimitives: Ref.IntRef,
    drawnVertices: Ref.LongRef,
    drawnTriangles: Ref.LongRef,
    node: Int,
    parent: Int,
    depth: Int,
) {
    // Roots are visited with depth 1, so a chain of at most 32 levels passes.
    if (depth > 32) fail("E_MODEL_NODE", "node hierarchy deeper than 32")
    // visited is shared across every root walk. A node listed twice among the scene roots, or
    // shared by two parents, fails here just like a cycle.
    if (visited[node]) fail("E_MODEL_NODE", "node $node reached twice (cycle or shared child)")
    visited[node] = true
    // Joint indices follow preorder. parent is the parent's joint index, not its node index, and
    // is -1 for roots.
    val jointIndex = joints.size
    val self = nodes[node]
    // nodeToJoint stays -1 for every node that no walk reaches. Skins reject such nodes, and
    // animations drop channels that target them.
    nodeToJoint[node] = jointIndex
    joints.add(SampleBatch(self.name, parent, self.matrix, self.mesh, self.trs, self.skin, self.weights))
    // self.mesh was checked against the mesh count when the node was parsed.
    if (self.mesh >= 0) {
        for (primitive in meshes[self.mesh].vertices) {
            drawnPrimitives.element += 1
            // Counts are per drawn instance: a mesh of 500 vertices used by three nodes adds 1500.
            drawnVertices.element += (primitive.positions.size / 3).toLong()
            drawnTriangles.element += (primitive.indices.size / 3).toLong()
        }
    }
    for (child in self.children) {
        visitNode(
            visited, joints, nodes, nodeToJoint, meshes,
            drawnPrimitives, drawnVertices, drawnTriangles,
            child, jointIndex, depth + 1,
        )
    }
}

private fun readDoubleArray(obj: Map<String, Any?>, key: String, count: Int, def: DoubleArray): DoubleArray =
    if (!obj.containsKey(key)) {
        // The default is copied, so the returned array is never the caller's own default instance,
        // such as defaultMaterial's factors.
        def.copyOf()
    } else {
        when (val v = obj[key]) {
            is List<*> ->
                if (v.size != count || !v.all { it is Double && it.isFinite() }) {
                    fail("E_MODEL_PARSE", "'$key' is not $count finite numbers")
                } else {
                    DoubleArray(count) { v[it] as Double }
                }
            else -> fail("E_MODEL_PARSE", "'$key' is not $count finite numbers")
        }
    }

/**
 * True only for a whole Double in [0, size): with size 3, 2.0 passes and 3.0 or 1.5 fail.
 */
private fun Any?.isValidIndex(size: Int): Boolean = this is Double && isFiniteInteger() && this >= 0 && this < size

/**
 * mesh|node `weights`: a JSON array of exactly `length` finite numbers,
 * clamped to [0,1]. Absent → a zero vector of `length` (empty when there are
 * no morphs). A length mismatch — including against a mesh with zero morphs
 * or a node without a mesh — rejects.
 */
private fun readMeshWeights(length: Int, obj: Map<String, Any?>): DoubleArray {
    // max maps the -1 length that callers pass for a node without a mesh to an empty array.
    if (!obj.containsKey("weights")) return DoubleArray(max(length, 0))
    val v = obj["weights"]
    if (v !is List<*> || !v.all { it is Double && it.isFinite() }) {
        fail("E_MODEL_PARSE", "'weights' is not finite numbers")
    }
    // The array must match the morph count exactly. With length -1, no array size can match, so
    // any weights on a meshless node fail. Example: a mesh with 2 morphs and weights [0.3, 1.5]
    // gives [0.3, 1.0], while 3 values fail.
    if (v.size != length) fail("E_MODEL_MORPH", "'weights' has ${v.size} values, expected ${max(length, 0)}")
    return DoubleArray(length) { clamp01(v[it] as Double) }
}

private fun composeTransform(
    translation: DoubleArray,
    rotation: DoubleArray,
    scale: DoubleArray,
): DoubleArray {
    // The quaternion is normalized first. An all-zero rotation falls back to w = 1, the identity
    // rotation.
    val qLength = sqrt(
        rotation[0] * rotation[0] + rotation[1] * rotation[1] +
            rotation[2] * rotation[2] + rotation[3] * rotation[3],
    )
    val x = if (qLength > 0) rotation[0] / qLength else 0.0
    val y = if (qLength > 0) rotation[1] / qLength else 0.0
    val z = if (qLength > 0) rotation[2] / qLength else 0.0
    val w = if (qLength > 0) rotation[3] / qLength else 1.0
    // Builds T·R·S in column-major order: each rotation column is scaled by its own scale
    // component, and the translation fills elements 12–14. With identity rotation, scale (2,3,4)
    // and translation (5,6,7), the diagonal is 2,3,4,1 and m[12..14] = 5,6,7. Elements 3, 7 and 11
    // stay 0.
    val m = DoubleArray(16)
    m[0] = (1 - 2 * (y * y + z * z)) * scale[0]
    m[1] = 2 * (x * y + z * w) * scale[0]
    m[2] = 2 * (x * z - y * w) * scale[0]
    m[4] = 2 * (x * y - z * w) * scale[1]
    m[5] = (1 - 2 * (x * x + z * z)) * scale[1]
    m[6] = 2 * (y * z + x * w) * scale[1]
    m[8] = 2 * (x * z + y * w) * scale[2]
    m[9] = 2 * (y * z - x * w) * scale[2]
    m[10] = (1 - 2 * (x * x + y * y)) * scale[2]
    m[12] = translation[0]
    m[13] = translation[1]
    m[14] = translation[2]
    m[15] = 1.0
    return m
}

// — loader —

/**
 * Parses a binary glTF (.glb) file, enforcing the size caps and the accepted
 * subset: one embedded BIN buffer, embedded PNG/JPEG images, no required
 * extensions.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun parseGlb(data: ByteArray): GltfModel {
    // The file size cap is 15 MiB, checked before any parsing.
    if (data.size > 15728640) fail("E_MODEL_CAP", "file ${data.size} B > fileBytes cap 15728640")
    // 20 bytes covers the 12-byte file header plus one 8-byte chunk header.
    if (data.size < 20) fail("E_MODEL_PARSE", "too short for a GLB")
    // GLB integers are little-endian, and u32 and readAccessor both read through this buffer.
    val io = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    // "glTF"
    if (u32(0, io) != 1179937895L) fail("E_MODEL_PARSE", "bad magic (not 'glTF')")
    // Bytes 4–7 hold the container version, and only 2 is accepted.
    if (u32(4, io) != 2L) fail("E_MODEL_UNSUPPORTED", "GLB version ${u32(4, io)} (only 2)")
    // Bytes 8–11 hold the declared total length, which must equal the actual array size.
    if (u32(8, io) != data.size.toLong()) fail("E_MODEL_PARSE", "header length != file length")

    // -1 marks "no BIN chunk seen yet". An IntRef lets readAccessor read the same value later.
    val binOffset = Ref.IntRef()
    binOffset.element = -1
    var binLength = 0
    var jsonOffset = -1
    var jsonLength = 0
    var at = 12
    while (at < data.size) {
        if (at + 8 > data.size) fail("E_MODEL_PARSE", "truncated chunk header")
        val length = u32(at, io)
        val type = u32(at + 4, io)
        if (length % 4 != 0L) fail("E_MODEL_PARSE", "chunk length not 4-byte aligned")
        // The chunk's payload must fit in the bytes left after its own 8-byte header.
        if (length > data.size - at - 8) fail("E_MODEL_PARSE", "truncated chunk")
        // The first chunk must be JSON. After it, only BIN chunks are recorded, and chunks of any
        // other type are stepped over.
        if (jsonOffset < 0) {
            // "JSON"
            if (type != 1313821514L) fail("E_MODEL_PARSE", "first chunk is not JSON")
            jsonOffset = at + 8
            jsonLength = length.toInt()
        } else if (type == 5130562L) {
            // "BIN\0"
            if (binOffset.element >= 0) fail("E_MODEL_PARSE", "two BIN chunks")
            binOffset.element = at + 8
            binLength = length.toInt()
        }
        // Example: with at = 12 and a JSON length of 100, the next chunk header is read at 120.
        at += 8 + length.toInt()
    }
    if (jsonOffset < 0) fail("E_MODEL_PARSE", "no JSON chunk")

    val jsonText = try {
        // throwOnInvalidSequence rejects malformed UTF-8 instead of replacing it, and the catch
        // turns that into E_MODEL_PARSE.
        data.decodeToString(jsonOffset, jsonOffset + jsonLength, throwOnInvalidSequence = true)
    } catch (e: Exception) {
        fail("E_MODEL_PARSE", "JSON: invalid UTF-8")
    }
    val root = (
        // a leading UTF-8 BOM is dropped before parsing
        JsonParser(if (jsonText.startsWith("\uFEFF")) jsonText.substring(1) else jsonText)
            .parseDocument() as? Map<String, Any?>
            ?: fail("E_MODEL_PARSE", "JSON root is not an object")
        )
    // A required object, so the `!!` cannot throw.
    val asset = readObject(root, "asset", true)!!
    val version = readString(asset, "version", "")
    // "2.0" and "2.10" pass, while "2", "2.0.1" and "3.0" fail.
    if (!version.matches(Regex("""^2\.[0-9]+$"""))) {
        fail("E_MODEL_UNSUPPORTED", "asset.version '$version' (only 2.x)")
    }
    // Any required extension at all fails the load, whatever its name.
    if (readList("extensionsRequired", root).isNotEmpty()) {
        fail("E_MODEL_EXTENSION", "extensionsRequired: ${readList("extensionsRequired", root)}")
    }

    val nodes = readList("nodes", root)
    val images = readList("images", root)
    val meshes = readList("meshes", root)
    val accessors = readList("accessors", root)
    val bufferViews = readList("bufferViews", root)
    val buffers = readList("buffers", root)
    // Count caps are checked before any geometry is decoded.
    if (nodes.size > 256) fail("E_MODEL_CAP", "nodes ${nodes.size} > nodes cap 256")
    if (images.size > 8) fail("E_MODEL_CAP", "images ${images.size} > images cap 8")
    // the primitives cap first counts every primitive of every mesh, drawn or not
    val totalPrimitives = meshes.indices.sumOf {
        readList("primitives", requireObject(meshes, it.toLong(), "E_MODEL_PARSE", "mesh")).size
    }
    if (totalPrimitives > 64) {
        fail("E_MODEL_CAP", "primitives $totalPrimitives > primitives cap 64")
    }
    // skins and animations are capped before they are walked; the joints cap
    // is per skin, the channel cap counts channels across all animations.
    val skins = readList("skins", root)
    val animations = readList("animations", root)
    if (skins.size > 16) fail("E_MODEL_CAP", "skins ${skins.size} > skins cap 16")
    // This also proves that every skin is an object, which the later cast in the skins pass relies
    // on.
    for (s in skins.indices) {
        val joints = readList("joints", requireObject(skins, s.toLong(), "E_MODEL_PARSE", "skin"))
        if (joints.size > 64) fail("E_MODEL_CAP", "skin $s: joints ${joints.size} > joints cap 64")
    }
    // the morph target cap is per primitive, not summed across the mesh
    for (m in meshes.indices) {
        val primitives = readList("primitives", requireObject(meshes, m.toLong(), "E_MODEL_PARSE", "mesh"))
        for (p in primitives) {
            // Non-object primitives are skipped here; the vertex cap loop below rejects them.
            val primitive = p as? Map<String, Any?> ?: continue
            val targets = readList("targets", primitive)
            if (targets.size > 8) {
                fail("E_MODEL_CAP", "mesh $m: morph targets ${targets.size} > morphTargets cap 8")
            }
        }
    }
    if (animations.size > 16) {
        fail("E_MODEL_CAP", "animations ${animations.size} > animations cap 16")
    }
    // This proves that every animation is an object, which the later casts rely on.
    val animationChannels = animations.indices.sumOf {
        readList("channels", requireObject(animations, it.toLong(), "E_MODEL_PARSE", "animation")).size
    }
    if (animationChannels > 256) {
        fail("E_MODEL_CAP", "animation channels $animationChannels > animChannels cap 256")
    }

    // — buffers: the one embedded BIN chunk —
    if (buffers.size > 1) fail("E_MODEL_UNSUPPORTED", "${buffers.size} buffers (only the embedded BIN)")
    // This stays 0 when no buffer is declared. Any bufferView then fails in readBufferView,
    // because it requires exactly one buffer.
    val bufferByteLength = Ref.LongRef()
    if (buffers.size == 1) {
        val buffer = requireObject(buffers, 0, "E_MODEL_PARSE", "buffer")
        if (buffer.containsKey("uri")) fail("E_MODEL_URI", "buffer has a uri (only the embedded BIN chunk is allowed)")
        bufferByteLength.element = readLong(buffer, "byteLength", -1)
        if (bufferByteLength.element < 0) fail("E_MODEL_PARSE", "buffer.byteLength missing")
        // The declared byteLength may be smaller than the BIN chunk, leaving padding, but never
        // larger. A declared buffer without a BIN chunk also fails.
        if (binOffset.element < 0 || bufferByteLength.element > binLength) {
            fail("E_MODEL_PARSE", "buffer larger than the BIN chunk")
        }
    }

    // — images: embedded bytes, PNG/JPEG, capped —
    val imagePayloads = images.indices.map { index ->
        val image = requireObject(images, index.toLong(), "E_MODEL_PARSE", "image")
        if (image.containsKey("uri")) fail("E_MODEL_URI", "image $index has a uri (only embedded images are allowed)")
        val mime = readString(image, "mimeType", "")
        if (mime != "image/png" && mime != "image/jpeg") fail("E_MODEL_IMAGE", "image $index: mimeType '$mime'")
        val viewIndex = readLong(image, "bufferView", -1)
        if (viewIndex < 0) fail("E_MODEL_IMAGE", "image $index: no bufferView")
        val view = readBufferView(bufferViews, buffers, bufferByteLength, viewIndex)
        // the cap is a Long compare before the Int copy below
        if (view.length > 4194304L) {
            fail("E_MODEL_CAP", "image $index ${view.length} B > imageBytes cap 4194304")
        }
        // The view offset is relative to the BIN chunk, so the chunk's file offset is added before
        // copying.
        val imageOffset = binOffset.element + view.offset.toInt()
        val bytes = data.copyOfRange(imageOffset, imageOffset + view.length.toInt())
        // Checks the eight-byte PNG file signature.
        val png = bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
            bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() &&
            bytes[4] == 13.toByte() && bytes[5] == 10.toByte() &&
            bytes[6] == 26.toByte() && bytes[7] == 10.toByte()
        // A JPEG must start with the FF D8 start-of-image marker followed by another FF marker
        // byte.
        val jpeg = bytes.size >= 3 && bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte()
        // && binds tighter than ||, so this fails when the declared type's signature is absent,
        // whatever the other signature says.
        if (mime == "image/png" && !png || mime == "image/jpeg" && !jpeg) {
            fail("E_MODEL_IMAGE", "image $index: bytes are not $mime")
        }
        BinaryPayload(mime, bytes)
    }

    // vertex and triangle caps over every mesh primitive, summed as doubles,
    // before any accessor is read
    var sumVertices = 0.0
    var sumTriangles = 0.0
    for (m in meshes) {
        for (p in readList("primitives", m as Map<String, Any?>)) {
            val primitive = p as? Map<String, Any?>
                ?: fail("E_MODEL_PARSE", "primitive is not an object")
            val attributes = readObject(primitive, "attributes", true)!!
            val positionIndex = readLong(attributes, "POSITION", -1)
            // A primitive without POSITION is skipped here; the mesh pass below rejects it.
            if (positionIndex < 0) continue
            val vertexCount = accessorCount(positionIndex, accessors).toDouble()
            val indexIndex = readLong(primitive, "indices", -1)
            sumVertices += vertexCount
            // Triangles are the index count, or the vertex count when there are no indices,
            // divided by 3 and floored. For 100 vertices with 300 indices this gives 100; for 100
            // vertices without indices it gives 33.
            sumTriangles += floor((if (indexIndex >= 0) accessorCount(indexIndex, accessors).toDouble() else vertexCount) / 3)
        }
    }
    if (sumVertices > 100000) fail("E_MODEL_CAP", "vertices ${sumVertices.toLong()} > vertices cap 100000")
    if (sumTriangles > 100000) {
        fail("E_MODEL_CAP", "triangles ${sumTriangles.toLong()} > triangles cap 100000")
    }
    // The keyframe cap sums the input accessor counts of every sampler, including samplers that no
    // channel uses.
    var sumKeys = 0.0
    for (a in animations) {
        for (s in readList("samplers", a as Map<String, Any?>)) {
            // This also proves that every sampler is an object, which the later sampler cast
            // relies on.
            val sampler = s as? Map<String, Any?> ?: fail("E_MODEL_PARSE", "animation sampler is not an object")
            val inputIndex = readLong(sampler, "input", -1)
            if (inputIndex < 0) fail("E_MODEL_ANIM", "sampler without input")
            sumKeys += accessorCount(inputIndex, accessors).toDouble()
        }
    }
    if (sumKeys > 100000) {
        fail("E_MODEL_CAP", "keyframes ${sumKeys.toLong()} > animKeys cap 100000")
    }

    // — textures (image-only) and materials —
    val textures = readList("textures", root)
    val materials = readList("materials", root).map { m ->
        val material = m as? Map<String, Any?> ?: fail("E_MODEL_PARSE", "material is not an object")
        // An absent block becomes an empty map, so every factor below takes its default.
        val pbr: Map<String, Any?> = readObject(material, "pbrMetallicRoughness", false) ?: emptyMap()
        val base = readDoubleArray(pbr, "baseColorFactor", 4, defaultMaterial.baseColorFactor)
            .map { clamp01(it) }.toDoubleArray()
        // Metallic and roughness default to 1.0, and out-of-range values are clamped rather than
        // rejected.
        val metallic = clamp01(readDouble("metallicFactor", pbr, 1.0))
        val roughness = clamp01(readDouble("roughnessFactor", pbr, 1.0))
        val alphaMode = readString(material, "alphaMode", "OPAQUE")
        val alphaCutoff = clamp01(readDouble("alphaCutoff", material, 0.5))
        val doubleSided = readBoolean("doubleSided", material)
        // emissiveFactor clamped to [0,1]
        val emissive = readDoubleArray(material, "emissiveFactor", 3, defaultMaterial.emissiveFactor)
            .map { clamp01(it) }.toDoubleArray()
        if (alphaMode != "OPAQUE" && alphaMode != "MASK" && alphaMode != "BLEND") {
            fail("E_MODEL_MATERIAL", "alphaMode '$alphaMode'")
        }
        val textureRef = readObject(pbr, "baseColorTexture", false)
        // -1 means no base color texture.
        var textureIndex = -1
        if (textureRef != null) {
            if (readLong(textureRef, "texCoord", 0) != 0L) {
                fail("E_MODEL_UNSUPPORTED", "baseColorTexture.texCoord != 0")
            }
            val textureIndexRef = readLong(textureRef, "index", -1)
            // A reference without index, or with an index beyond the textures array, fails here.
            val texture = requireObject(textures, textureIndexRef, "E_MODEL_MATERIAL", "texture")
            val source = readLong(texture, "source", -1)
            if (source < 0 || source >= imagePayloads.size) {
                fail("E_MODEL_MATERIAL", "texture source $source missing")
            }
            // Only the image index (source) is kept; the texture entry itself is not stored.
            textureIndex = source.toInt()
        }
        ItemGeometry(base, metallic, roughness, textureIndex, alphaMode, alphaCutoff, doubleSided, emissive)
    }

    // — meshes: accessors, attributes, indices, skin, morph —
    // allowed accessor formats per attribute
    val normalSpec = listOf(Accessor_Spec("VEC3", 5126L, false))
    val uvSpec = listOf(Accessor_Spec("VEC2", 5126L, false), Accessor_Spec("VEC2", 5121L, true), Accessor_Spec("VEC2", 5123L, true))
    val indexSpec = listOf(Accessor_Spec("SCALAR", 5121L, false), Accessor_Spec("SCALAR", 5123L, false), Accessor_Spec("SCALAR", 5125L, false))
    val jointSpec = listOf(Accessor_Spec("VEC4", 5121L, false), Accessor_Spec("VEC4", 5123L, false))
    val weightSpec = listOf(Accessor_Spec("VEC4", 5126L, false), Accessor_Spec("VEC4", 5121L, true), Accessor_Spec("VEC4", 5123L, true))
    val parsedMeshes = meshes.map { m ->
        val mesh = m as Map<String, Any?>
        val vertices = readList("primitives", mesh).map { p ->
            val primitive = p as Map<String, Any?>
            // Mode defaults to 4, the glTF code for TRIANGLES, and any other mode fails.
            val mode = readLong(primitive, "mode", 4L)
            if (mode != 4L) fail("E_MODEL_UNSUPPORTED", "primitive mode $mode (only TRIANGLES)")
            val attributes = readObject(primitive, "attributes", true)!!
            val positionIndex = readLong(attributes, "POSITION", -1)
            if (positionIndex < 0) fail("E_MODEL_ACCESSOR", "primitive without POSITION")
            val positions = readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, positionIndex, normalSpec, "POSITION")
            val vertexCount = positions.count
            val normalIndex = readLong(attributes, "NORMAL", -1)
            val texCoordIndex = readLong(attributes, "TEXCOORD_0", -1)
            val indexAccessorIndex = readLong(primitive, "indices", -1)
            val normals = if (normalIndex >= 0) {
                readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, normalIndex, normalSpec, "NORMAL")
            } else {
                null
            }
            val texCoords = if (texCoordIndex >= 0) {
                readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, texCoordIndex, uvSpec, "TEXCOORD_0")
            } else {
                null
            }
            // NORMAL and TEXCOORD_0 must have one element per position.
            if (normals != null && normals.count != vertexCount || texCoords != null && texCoords.count != vertexCount) {
                fail("E_MODEL_ACCESSOR", "attribute counts differ from POSITION")
            }
            // Without an indices accessor, vertices are drawn in order: 6 vertices give 0..5, two
            // triangles. `!!` holds because every indexSpec entry is a non-normalized integer, so
            // the ints are filled.
            val indices = if (indexAccessorIndex >= 0) {
                readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, indexAccessorIndex, indexSpec, "indices").indices!!
            } else {
                IntArray(vertexCount) { it }
            }
            if (indices.size % 3 != 0) fail("E_MODEL_INDEX", "index count not a multiple of 3")
            // `it < 0` catches u32 values that readAccessor read as negative Ints. toUnsignedLong
            // then shows the real value in the message.
            val outOfRange = indices.any { it < 0 || Integer.toUnsignedLong(it) >= vertexCount.toLong() }
            if (outOfRange) {
                val bad = indices.first { it < 0 || Integer.toUnsignedLong(it) >= vertexCount.toLong() }
                fail("E_MODEL_INDEX", "index ${Integer.toUnsignedLong(bad)} >= vertex count $vertexCount")
            }
            val materialRef = readLong(primitive, "material", -1)
            // -1 means no material. Other negative values were already rejected by readLong, so
            // only the upper bound needs checking.
            if (materialRef >= materials.size) fail("E_MODEL_MATERIAL", "material $materialRef missing")
            // a second joint set (more than 4 influences per vertex) is unsupported
            val usesSecondJointSet = attributes.containsKey("JOINTS_1") || attributes.containsKey("WEIGHTS_1")
            if (usesSecondJointSet) {
                fail("E_MODEL_UNSUPPORTED", "JOINTS_1/WEIGHTS_1 (more than 4 joints per vertex)")
            }
            val jointSetIndex = readLong(attributes, "JOINTS_0", -1)
            val weightSetIndex = readLong(attributes, "WEIGHTS_0", -1)
            // JOINTS_0 and WEIGHTS_0 must come together or not at all.
            if ((jointSetIndex >= 0) != (weightSetIndex >= 0)) {
                fail("E_MODEL_SKIN", "JOINTS_0 without WEIGHTS_0 (or the reverse)")
            }
            // joints and weights are kept per vertex, weights normalized to sum 1
            var joints: IntArray? = null
            var weights: FloatArray? = null
            if (jointSetIndex >= 0) {
                val jointData = readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, jointSetIndex, jointSpec, "JOINTS_0")
                val weightData = readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, weightSetIndex, weightSpec, "WEIGHTS_0")
                if (jointData.count != vertexCount || weightData.count != vertexCount) {
                    fail("E_MODEL_ACCESSOR", "attribute counts differ from POSITION")
                }
                // jointSpec holds only non-normalized integers, so joints come in the int array.
                // Every weightSpec entry is float or normalized, so weights come in the float
                // array. Joint values are checked against the skin later, not here.
                joints = jointData.indices!!
                val weightsFloat = weightData.floats!!
                weights = FloatArray(vertexCount * 4)
                for (v in 0 until vertexCount) {
                    val w = v * 4
                    if (weightsFloat[w] < 0 || weightsFloat[w + 1] < 0 ||
                        weightsFloat[w + 2] < 0 || weightsFloat[w + 3] < 0
                    ) {
                        fail("E_MODEL_SKIN", "vertex $v: negative joint weight")
                    }
                    val sum = weightsFloat[w].toDouble() + weightsFloat[w + 1] +
                        weightsFloat[w + 2] + weightsFloat[w + 3]
                    // all-zero influences would normalize to 0/0 = NaN
                    if (!(sum > 0)) fail("E_MODEL_SKIN", "vertex $v: joint weights sum to 0")
                    // Example: (2, 2, 0, 0) sums to 4 and becomes (0.5, 0.5, 0, 0); four weights
                    // of 0.2 each become 0.25.
                    for (k in 0 until 4) weights!![w + k] = (weightsFloat[w + k] / sum).toFloat() // normalize the 4 influences
                }
            }
            // morph targets: optional POSITION/NORMAL deltas, VEC3 floats; their
            // count per primitive was capped at 8 above
            val morphTargets = readList("targets", primitive).map { t ->
                val target = t as? Map<String, Any?> ?: fail("E_MODEL_PARSE", "morph target is not an object")
                val targetPositionIndex = readLong(target, "POSITION", -1)
                val targetNormalIndex = readLong(target, "NORMAL", -1)
                // A target with neither POSITION nor NORMAL is kept, as a pair of nulls.
                val dataPos = if (targetPositionIndex >= 0) {
                    readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, targetPositionIndex, normalSpec, "target POSITION")
                } else {
                    null
                }
                val dataNrm = if (targetNormalIndex >= 0) {
                    readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, targetNormalIndex, normalSpec, "target NORMAL")
                } else {
                    null
                }
                if (dataPos != null && dataPos.count != vertexCount || dataNrm != null && dataNrm.count != vertexCount) {
                    fail("E_MODEL_ACCESSOR", "morph target count differs from POSITION")
                }
                FloatPair(dataPos?.floats, dataNrm?.floats)
            }
            // POSITION uses a float spec, so floats is filled.
            val positionsFloat = positions.floats!!
            // Normals come from the NORMAL accessor when present. Otherwise they are computed from
            // the positions and the indices, which were range-checked above.
            val normalsFloat = if (normals != null) normals.floats ?: computeNormals(positionsFloat, indices) else computeNormals(positionsFloat, indices)
            Vertex(positionsFloat, normalsFloat, texCoords?.floats, indices, materialRef.toInt(), joints, weights, morphTargets)
        }
        // every primitive of a mesh must share one morph-target count
        val morphCount = if (vertices.isNotEmpty()) vertices[0].morphTargets.size else 0
        for (p in vertices) {
            if (p.morphTargets.size != morphCount) fail("E_MODEL_MORPH", "primitives of one mesh have different morph target counts")
        }
        // default morph weights: the mesh's, else zeros; one per morph target
        val weights = readMeshWeights(morphCount, mesh)
        val extras = mesh["extras"] as? Map<String, Any?>
        // targetNames are optional and never fail the load. They are kept only when their count
        // equals morphCount and every entry is a String: with 2 morphs, ["a","b"] is kept, while
        // ["a"] or ["a", 1.0] give an empty list.
        val targetNamesRaw = extras?.get("targetNames") as? List<*>
        val targetNames = if (targetNamesRaw == null || targetNamesRaw.size != morphCount) {
            emptyList()
        } else if (targetNamesRaw.isEmpty() || targetNamesRaw.all { it is String }) {
            targetNamesRaw.map { it as String }
        } else {
            emptyList()
        }
        Polygon(readString(mesh, "name", ""), vertices, morphCount, weights, targetNames)
    }

    // — nodes and scene roots —
    val parsedNodes = nodes.indices.map { index ->
        val node = requireObject(nodes, index.toLong(), "E_MODEL_PARSE", "node")
        val matrix: DoubleArray?
        val trs: DoubleArray?
        if (node.containsKey("matrix")) {
            val raw = node["matrix"]
            if (raw !is List<*> || raw.size != 16 || !raw.all { it is Double && it.isFinite() }) {
                fail("E_MODEL_NODE", "node $index: bad matrix")
            }
            matrix = DoubleArray(16) { raw[it] as Double }
            trs = null
        } else {
            val translation = readDoubleArray(node, "translation", 3, doubleArrayOf(0.0, 0.0, 0.0))
            val rotation = readDoubleArray(node, "rotation", 4, doubleArrayOf(0.0, 0.0, 0.0, 1.0))
            val scale = readDoubleArray(node, "scale", 3, doubleArrayOf(1.0, 1.0, 1.0))
            // Ten values in a fixed order: translation at 0–2, rotation at 3–6, scale at 7–9.
            trs = translation + rotation + scale
            // With all three absent, the defaults compose to the identity matrix.
            matrix = composeTransform(translation, rotation, scale)
        }
        val mesh = readLong(node, "mesh", -1)
        // -1 means no mesh. Negative values other than -1 were rejected by readLong.
        if (mesh >= parsedMeshes.size) fail("E_MODEL_NODE", "node $index: mesh $mesh missing")
        val skin = readLong(node, "skin", -1)
        // The skin index is checked only against the skin count here; its joints are checked after
        // the hierarchy walk.
        if (skin >= skins.size) fail("E_MODEL_NODE", "node $index: skin $skin missing")
        // node weights must match the mesh's morph target count
        val nodeWeights = if (!node.containsKey("weights")) null else readMeshWeights(if (mesh >= 0) parsedMeshes[mesh.toInt()].count else -1, node)
        val children = readList("children", node)
        for (jv in children) {
            // Only the index range is checked here. Cycles and shared children are caught by
            // visitNode.
            if (!jv.isValidIndex(nodes.size)) fail("E_MODEL_NODE", "node $index: child $jv missing")
        }
        Node(
            readString(node, "name", ""),
            matrix,
            mesh.toInt(),
            IntArray(children.size) { (children[it] as Double).toInt() },
            trs,
            skin.toInt(),
            nodeWeights,
        )
    }
    val scenes = readList("scenes", root)
    val rootNodes = if (scenes.isNotEmpty()) {
        // The scene index defaults to 0, and an index with no matching scene fails.
        val scene = requireObject(scenes, readLong(root, "scene", 0), "E_MODEL_NODE", "scene")
        val list = readList("nodes", scene)
        for (jv in list) {
            if (!jv.isValidIndex(nodes.size)) fail("E_MODEL_NODE", "scene root $jv missing")
        }
        IntArray(list.size) { (list[it] as Double).toInt() }
    } else {
        // without scenes, every node that is nobody's child is a root
        val isChild = BooleanArray(parsedNodes.size)
        for (node in parsedNodes) for (child in node.children) isChild[child] = true
        parsedNodes.indices.filter { !isChild[it] }.toIntArray()
    }

    // — hierarchy: DFS depth <= 32, cycle-free, drawn counts capped —
    val joints = ArrayList<SampleBatch>()
    // -1 marks a node that no root reaches.
    val nodeToJoint = IntArray(parsedNodes.size) { -1 }
    val visited = BooleanArray(parsedNodes.size)
    val drawnVertices = Ref.LongRef()
    val drawnTriangles = Ref.LongRef()
    val drawnPrimitives = Ref.IntRef()
    // Roots start at depth 1 with parent -1. Joints fill in preorder across roots, in the order
    // listed.
    for (r in rootNodes) {
        visitNode(visited, joints, parsedNodes, nodeToJoint, parsedMeshes, drawnPrimitives, drawnVertices, drawnTriangles, r, -1, 1)
    }
    // These caps count drawn instances, so a mesh shared by several nodes can pass the per-mesh
    // caps above yet fail here.
    if (drawnPrimitives.element > 64) fail("E_MODEL_CAP", "drawn primitives ${drawnPrimitives.element} > primitives cap 64")
    if (drawnVertices.element > 100000L) fail("E_MODEL_CAP", "drawn vertices ${drawnVertices.element} > vertices cap 100000")
    if (drawnTriangles.element > 100000L) fail("E_MODEL_CAP", "drawn triangles ${drawnTriangles.element} > triangles cap 100000")

    val parsedSkins = skins.indices.map { s ->
        val skin = skins[s] as Map<String, Any?>
        val jointIndices = readList("joints", skin)
        if (jointIndices.isEmpty()) fail("E_MODEL_SKIN", "skin $s: no joints")
        val jointNodes = IntArray(jointIndices.size) { i ->
            val jv = jointIndices[i]
            if (!jv.isValidIndex(nodes.size)) fail("E_MODEL_SKIN", "skin $s: joint $jv missing")
            val jointNode = (jv as Double).toInt()
            // A skin joint must be a node reached from the scene roots. The stored value is that
            // node's joint index, not its node index.
            if (nodeToJoint[jointNode] < 0) fail("E_MODEL_SKIN", "skin $s: joint $jv is not in the scene")
            nodeToJoint[jointNode]
        }
        val skinMatrixIndex = readLong(skin, "inverseBindMatrices", -1)
        val matrices = if (skinMatrixIndex >= 0) {
            val matrixData = readAccessor(
                accessors,
                binOffset,
                io,
                bufferViews,
                buffers,
                bufferByteLength,
                skinMatrixIndex,
                listOf(Accessor_Spec("MAT4", 5126L, false)),
                "inverseBindMatrices",
            )
            // MAT4 elements count as one per matrix, so there must be exactly one inverse bind
            // matrix per joint.
            if (matrixData.count != jointIndices.size) fail("E_MODEL_SKIN", "skin $s: inverseBindMatrices count != joints")
            matrixData.floats!!
        } else {
            // identity matrices when none are given
            FloatArray(jointIndices.size * 16).also {
                // Sets positions 0, 5, 10 and 15 of each 16-float block, the diagonal of a 4×4
                // identity.
                for (i in jointIndices.indices) for (c in 0 until 4) it[i * 16 + c * 4 + c] = 1f
            }
        }
        IndexedWeights(matrices, jointNodes)
    }
    // every joint index of a skinned mesh must be one of its skin's joints
    for (joint in joints) {
        // Only nodes that have both a skin and a mesh are checked.
        if (joint.skin < 0 || joint.mesh < 0) continue
        for (vertex in parsedMeshes[joint.mesh].vertices) {
            // Every primitive of a skinned node's mesh must carry JOINTS_0.
            val vertexJoints = vertex.joints ?: fail("E_MODEL_SKIN", "skinned node with a primitive without JOINTS_0")
            // 16 inverse-bind floats per skin joint
            val skinJoints = parsedSkins[joint.skin].weights.size / 16
            // Joint values come from unsigned bytes or shorts and are never negative, so only the
            // upper bound is checked. With a 3-joint skin, a joint value of 3 fails.
            for (j in vertexJoints) {
                if (j >= skinJoints) {
                    fail("E_MODEL_SKIN", "joint index $j >= skin joints $skinJoints")
                }
            }
        }
    }

    // — animations: LINEAR/STEP keyframes —
    val paths = listOf("translation", "rotation", "scale", "weights")
    val pathSpecs = listOf(
        listOf(Accessor_Spec("VEC3", 5126L, false)),
        listOf(Accessor_Spec("VEC4", 5126L, false)),
        listOf(Accessor_Spec("VEC3", 5126L, false)),
        listOf(Accessor_Spec("SCALAR", 5126L, false)),
    )
    val parsedAnimations = animations.indices.map { a ->
        val animation = animations[a] as Map<String, Any?>
        val samplers = readList("samplers", animation)
        val channels = ArrayList<Channel>()
        // The duration is the largest last input time among the channels kept for this animation.
        var duration = 0.0
        for (c in readList("channels", animation)) {
            val channel = c as? Map<String, Any?> ?: fail("E_MODEL_PARSE", "animation channel is not an object")
            val samplerIndex = readLong(channel, "sampler", -1)
            val target = readObject(channel, "target", true)!!
            // The sampler index must point into this animation's own samplers.
            if (samplerIndex < 0 || samplerIndex >= samplers.size) {
                fail("E_MODEL_ANIM", "animation $a: sampler $samplerIndex missing")
            }
            val pathIndex = paths.indexOf(readString(target, "path", ""))
            if (pathIndex < 0) fail("E_MODEL_ANIM", "animation $a: target.path '${target["path"]}'")
            val targetNode = readLong(target, "node", -1)
            // a channel without a target node is skipped
            if (targetNode >= 0) {
                if (targetNode >= parsedNodes.size) fail("E_MODEL_ANIM", "animation $a: node $targetNode missing")
                // a node given by a matrix has no TRS to animate
                if (parsedNodes[targetNode.toInt()].trs == null) {
                    fail("E_MODEL_ANIM", "animation $a: node $targetNode has a matrix (cannot be animated)")
                }
                val sampler = samplers[samplerIndex.toInt()] as Map<String, Any?>
                // The interpolation defaults to LINEAR when absent.
                val interpolation = readString(sampler, "interpolation", "LINEAR")
                // CUBICSPLINE is unsupported; anything but LINEAR/STEP is an error
                if (interpolation == "CUBICSPLINE") {
                    fail("E_MODEL_UNSUPPORTED", "animation $a: CUBICSPLINE interpolation")
                }
                if (interpolation != "LINEAR" && interpolation != "STEP") {
                    fail("E_MODEL_ANIM", "animation $a: interpolation '$interpolation'")
                }
                // sampler output values per keyframe: for weights the morph count
                // of the target node's mesh, else one group
                val groupCount: Int
                if (pathIndex == 3) {
                    // For a weights channel, the node's mesh must have at least one morph target;
                    // a meshless node gives 0 and fails.
                    groupCount = if (parsedNodes[targetNode.toInt()].mesh >= 0) parsedMeshes[parsedNodes[targetNode.toInt()].mesh].count else 0
                    if (groupCount < 1) fail("E_MODEL_ANIM", "animation $a: weights channel on node $targetNode without morph targets")
                } else {
                    groupCount = 1
                }
                val inputAccessorIndex = readLong(sampler, "input", -1)
                // The input must be float scalars. A missing input is -1, which fails in
                // requireObject.
                val input = readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, inputAccessorIndex, listOf(Accessor_Spec("SCALAR", 5126L, false)), "sampler input").floats!!
                for (i in input.indices) {
                    val value = input[i]
                    // Times must start at 0 or later and strictly increase: [0, 0.5, 1] passes,
                    // while [0, 0, 1] and [-1, 0] fail.
                    if (value < 0 || i > 0 && !(value > input[i - 1])) {
                        fail("E_MODEL_ANIM", "animation $a: sampler input not strictly increasing from >= 0")
                    }
                }
                val output = readAccessor(accessors, binOffset, io, bufferViews, buffers, bufferByteLength, readLong(sampler, "output", -1), pathSpecs[pathIndex], "sampler output")
                // Example: 10 keyframes on a mesh with 3 morph targets need 30 scalar outputs,
                // while 10 translation keyframes need 10 VEC3 elements.
                if (output.count != input.size * groupCount) {
                    fail("E_MODEL_ANIM", "animation $a: sampler output count != input count x $groupCount")
                }
                // Every path spec is float, so floats is filled. For weights, the clamp below
                // changes this array in place.
                val outputFloats = output.floats!!
                if (pathIndex == 3) {
                    // morph weights are clamped to [0, 1]
                    for (k in outputFloats.indices) outputFloats[k] = clamp01(outputFloats[k].toDouble()).toFloat()
                }
                // A channel on a node outside the scene is still validated but dropped, and it
                // does not count toward duration.
                val joint = nodeToJoint[targetNode.toInt()]
                if (joint >= 0) {
                    duration = max(duration, input[input.size - 1].toDouble())
                    // stored values per keyframe: 4 for rotation, the morph count
                    // for weights, 3 for translation and scale
                    val outComp = when (pathIndex) {
                        1 -> 4
                        3 -> groupCount
                        else -> 3
                    }
                    // The Boolean records STEP. Since only STEP and LINEAR get this far, false
                    // means LINEAR.
                    channels.add(Channel(joint, pathIndex, interpolation == "STEP", input, outputFloats, outComp))
                }
            }
        }
        LabeledValues(readString(animation, "name", ""), channels, duration)
    }
    // Joints are the nodes reached from the scene in preorder. Skins and channels refer to them by
    // joint index, not by node index.
    return GltfModel(parsedMeshes, materials, imagePayloads, joints, parsedSkins, parsedAnimations)
}
