package app.effects.pack

import android.content.Context
import app.bridge.ContextProvider
import java.util.concurrent.CopyOnWriteArrayList

public object FaceModelManager {
  /**
   * Copy-on-write lets ResultNotifier iterate without a lock while listeners are added or removed.
   */
  internal val listeners = CopyOnWriteArrayList<(PackStatus) -> Unit>()

  @Volatile private var instance: PackDownloader? = null

  @Volatile private var manifestUrl: String = "https://cdn.example/effects/1.3.0/manifest.json"
  @Volatile private var debugOverride: Boolean? = null

  /** Sets the manifest URL used by the pack downloader. */
  public fun setManifestUrl(context: Context, url: String) {
    // Kept here as well so a downloader created later picks up this URL.
    manifestUrl = url
    getManager(context).manifestUrl = url
  }

  /** Sets the debug override; null clears it. */
  @Suppress("unused")
  public fun setDebugOverride(value: Boolean?) {
    debugOverride = value
  }

  public fun start(
    context: Context,
  ) {
    val manager = getManager(context)
    manager.ensureRestored()

    synchronized(manager.stateLock) {
      // When a worker already exists, this returns early and listeners are not notified.
      if (manager.worker != null) {
        // A worker already exists: only update its flag, without notifying
        if (manager.cancelled) {
          manager.running = true
        }
        return
      }
      manager.start()
    }

    // Listeners are called after the lock is released, so stateLock is never held during
    // callbacks.
    manager.notifyListener()
  }

  public fun getCachedResult(
    context: Context,
  ): PackStatus {
    val manager = getManager(context)
    manager.ensureRestored()
    return synchronized(manager.stateLock) {
      // A cached state is returned as is; otherwise one is resolved under the lock.
      manager.currentState ?: manager.resolveState()
    }
  }

  public fun reset(context: Context) {
    val manager = getManager(context)
    manager.ensureRestored()
    // Cancel the running download worker
    manager.cancel()
    // Wait for the worker to finish
    val w = synchronized(manager.stateLock) { manager.worker }
    if (w != null) {
      // Waits at most 5 seconds, then continues whether or not the worker has ended.
      runCatching { w.join(5000L) }
    }
    // Clear all state and delete the cache directory while holding the lock
    val hadPack =
      synchronized(manager.stateLock) {
        val had = manager.installedPack != null
        manager.currentState = null
        manager.installedPack = null
        manager.host.cacheParentDir.deleteRecursively()
        had
      }
    // Reset callback only fires when a pack had been installed
    if (hadPack) {
      manager.onReset()
    }
    manager.notifyListener()
  }

  public fun shutdown() {
    // Does nothing if no downloader has been created yet.
    instance?.cancel()
  }

  private fun getManager(context: Context): PackDownloader {
    // Double-checked locking: the volatile read skips the lock once the instance exists.
    instance?.let {
      return it
    }
    synchronized(this) {
      instance?.let {
        return it
      }
      // Uses the application context when there is one, so the singleton does not keep an
      // Activity.
      val appContext = context.applicationContext ?: context
      // Declared early because the callback below refers to the downloader before it is
      // constructed.
      lateinit var inst: PackDownloader
      val newManager =
        PackDownloader(
          host = ContextProvider(appContext),
          notifyListener = ResultNotifier,
          onPackConfigReady = {
            inst.onEffectsReady()
          },
        )
      inst = newManager
      newManager.manifestUrl = manifestUrl
      // Published only after the URL is set, so other threads never see it unconfigured.
      instance = inst
      return inst
    }
  }
}
