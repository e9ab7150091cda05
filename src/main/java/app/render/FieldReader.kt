/*
 * Function object that returns a record's value field unchanged.
 */
package app.render

/** Reads [LayerRecord.value]. */
object FieldReader : (LayerRecord) -> Any? {
    override fun invoke(record: LayerRecord): Any? {
        return record.value
    }
}
