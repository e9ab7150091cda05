/*
 * Fans each status out to every listener and ignores any listener's exception.
 */
package app.effects.pack

internal object ResultNotifier : (PackStatus) -> Unit {
  override fun invoke(state: PackStatus) {
    for (listener in FaceModelManager.listeners) {
      runCatching { listener(state) }
    }
  }
}
