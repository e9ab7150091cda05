/*
 * Pairs a name with an optional channel list and one numeric value.
 */
package app.render

class LabeledValues(
    val name: String,
    val values: ArrayList<Channel>?,
    val value: Double
)
