/*
 * Plain holder for one parsed look: its name and description, tonal maps, an optional base64 LUT
 * with its name, domain minimum and size, untyped lists of layers, regions and channel curves, and
 * auto-exposure settings.
 */
package app.render

internal class LookDefinition(
    val name: String?,
    val description: String?,
    val shadowLift: LinkedHashMap<*, *>?,
    val highlightGain: LinkedHashMap<*, *>?,
    val midtoneShift: LinkedHashMap<*, *>?,
    val channelGammas: LinkedHashMap<*, *>?,
    val lutDataBase64: String?,
    val lutName: String,
    val lutDomainMin: ArrayList<*>?,
    val lutSize: Int,
    val layers: ArrayList<*>?,
    val regions: ArrayList<*>?,
    val channelCurves: ArrayList<*>?,
    val autoExposure: Boolean,
    val autoExposureTarget: Double,
)
