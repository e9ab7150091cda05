/*
 * Watches active recording configurations, audio focus and, on API 31 and up, the audio mode. It
 * posts a snapshot map to emit on the main thread whenever the map differs from the last one sent.
 * Every callback and every public call is routed to one HandlerThread, so registration and last
 * are handled on that thread only. start registers the callbacks and forces a fresh emit, stop
 * unregisters them, and dispose also ends the thread.
 */
package com.weldelix.zalrelin_cloud.rtc

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

// Beobachtet Aufnahme-Konfigurationen, Audio-Modus und Fokus auf einem eigenen Handler-Thread
// und meldet geaenderte Schnappschuesse auf dem Main-Thread.
class GxMicMonitor(context: Context, private val sessionId: () -> Int, private val emit: (Map<String, Any>) -> Unit) {
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val main = Handler(Looper.getMainLooper())
  private val thread: HandlerThread = HandlerThread("ZalrelinMicMonitor").also { it.start() }
  private val worker = Handler(thread.looper)
  /**
   * Wraps worker as an Executor so the mode listener is called on the same thread as the recording
   * callback.
   */
  private val workerExecutor = java.util.concurrent.Executor { task -> worker.post(task) }

  /**
   * onFocusChange writes this on the caller's thread and snapshot reads it on the worker. Each
   * start resets it to GAIN.
   */
  @Volatile
  private var focus = AudioManager.AUDIOFOCUS_GAIN

  @Volatile
  private var running = false
  private var last: Map<String, Any>? = null

  private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
    override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) = publish()
  }

  // Nur ab API 31 verfuegbar.
  private val modeListener: AudioManager.OnModeChangedListener? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AudioManager.OnModeChangedListener { publish() }
    } else {
      null
    }

  fun start() {
    worker.post(::startOnWorker)
  }

  fun stop() {
    worker.post(::stopOnWorker)
  }

  fun dispose() {
    // Stop and quit share one task, so unregistration runs before the looper ends. Tasks posted
    // after quitting are dropped.
    worker.post {
      stopOnWorker()
      thread.quitSafely()
    }
  }

  // Android-Callback (Call-Thread des AudioManager) -> sofort neu veroeffentlichen.
  fun onFocusChange(change: Int) {
    focus = change
    worker.post(::publish)
  }

  private fun startOnWorker() {
    if (!running) {
      running = true
      focus = AudioManager.AUDIOFOCUS_GAIN
      // Registration failures are swallowed. running is already true at this point, so stop still
      // tries to unregister.
      runCatching {
        val sdkInt = Build.VERSION.SDK_INT
        audioManager.registerAudioRecordingCallback(recordingCallback, worker)
        if (sdkInt >= Build.VERSION_CODES.S) {
          audioManager.addOnModeChangedListener(workerExecutor, modeListener ?: return@runCatching)
        }
      }
    }
    // Cleared even when the monitor is already running, so a repeated start emits the current
    // snapshot again.
    last = null
    publish()
  }

  private fun stopOnWorker() {
    if (running) {
      running = false
      last = null
      runCatching {
        val sdkInt = Build.VERSION.SDK_INT
        audioManager.unregisterAudioRecordingCallback(recordingCallback)
        if (sdkInt >= Build.VERSION_CODES.S) {
          audioManager.removeOnModeChangedListener(modeListener ?: return@runCatching)
        }
      }
    }
  }

  private fun publish() {
    if (!running) return
    val snapshot = snapshot()
    // Map equality compares all entries, so an unchanged mode, focus and recording state emits
    // nothing.
    if (snapshot != last) {
      last = snapshot
      main.post { emit(snapshot) }
    }
  }

  private fun snapshot(): Map<String, Any> {
    val sdk = Build.VERSION.SDK_INT
    val mode = try {
      audioManager.mode
    } catch (_: Throwable) {
      AudioManager.MODE_NORMAL
    }
    return buildMap {
      put("sdkInt", sdk)
      put("mode", mode)
      put("phoneCall", AudioRoutePolicy.isPhoneCallMode(mode))
      put("focus", AudioRoutePolicy.focusName(focus))
      // Default that the branches below may overwrite. A positive session id checks only that
      // session's configuration, and zero reports recording false. A negative id leaves recording
      // out and reports silenced if any client is silenced. Example: id -1 with one silenced
      // configuration on API 29 gives silenced true and no recording key.
      put("silenced", false)
      val configurations = try {
        audioManager.activeRecordingConfigurations
      } catch (_: Throwable) {
        emptyList()
      }
      val id = sessionId()
      when {
        id > 0 -> {
          val own = configurations.firstOrNull { it.clientAudioSessionId == id }
          put("recording", own != null)
          put("silenced", own != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            own.isClientSilenced)
        }
        id == 0 -> put("recording", false)
        else -> put(
          "silenced",
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && configurations.any { it.isClientSilenced },
        )
      }
    }
  }

  companion object {
    private const val TAG = "GxMicMonitor"

    /** Runs [task] on the monitor's worker thread. */
    fun postToWorker(monitor: GxMicMonitor, task: Runnable) = monitor.workerExecutor.execute(task)
  }
}
