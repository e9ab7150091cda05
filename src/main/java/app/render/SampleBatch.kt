package app.render

// The name is accepted but not stored.
class SampleBatch(name: String, val parent: Int, val matrix: DoubleArray?, val mesh: Int,
    val trs: DoubleArray?, val skin: Int, val weights: DoubleArray?)
