package app.render

/** Supplies the default value table. */
object DefaultValueProvider : () -> Any {
  /**
   * The result is not kept; every invoke calls this again.
   */
  override fun invoke(): Any = r7.l.k(4, 33, FaceMesh.DefaultValue)
}
