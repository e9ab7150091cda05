package app.render

// The name is accepted but not stored.
class SampleBatch(name: String, val count: Int, val firstInt: DoubleArray, val secondInt: Int,
    val values: DoubleArray, val otherCount: Int, val otherInts: DoubleArray)
