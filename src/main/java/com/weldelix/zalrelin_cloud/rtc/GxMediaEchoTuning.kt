package com.weldelix.zalrelin_cloud.rtc

import java.lang.reflect.Field

/**
 * Stellt am ADM per Reflection Wiedergabe-Latenz und Aufnahmequelle um und setzt Field-Trials.
 * Jedes Setting einzeln, je mit Ergebnis beantwortet.
 */
object GxMediaEchoTuning {
  const val WARP_TRIAL = "WebRTC-IceHandshakeDtls/Enabled/"

  // MediaRecorder.AudioSource
  private const val SOURCE_MIC = 1
  private const val SOURCE_VOICE_COMMUNICATION = 7

  /** Quelle sauber als String behandeln, nie durch seltsamen Input abstuerzen lassen. */
  fun apply(adm: Any, args: Map<String, Any?>, initFieldTrials: (String) -> Unit): Map<String, Any> {
    // One result entry per setting given with the right type. A failing setting does not stop the
    // others.
    val out = mutableMapOf<String, Any>()

    (args["lowLatencyPlayout"] as? Boolean)?.let { wanted ->
      out["lowLatencyPlayout"] = try {
        val wrapper = publicField(adm, "audioOutput") ?: error("no audioOutput")
        val flag = field(wrapper, "useLowLatency")
        // The old value is recorded before overwriting, so it is reported even if the set fails.
        out["lowLatencyPlayoutWas"] = flag.getBoolean(wrapper)
        flag.setBoolean(wrapper, wanted)
        // Greift erst beim naechsten AudioTrack-(Neu)Bau; die Antwort sagt ehrlich, ob das
        // schon passiert ist oder erst bei der naechsten Wiedergabe.
        val applied = field(wrapper, "audioTrack").get(wrapper) == null
        if (applied) "applied" else "appliedFromNextPlayout"
      } catch (t: Throwable) {
        "failed: ${t.javaClass.simpleName} ${t.message}"
      }
    }

    (args["captureSource"] as? String)?.let { source ->
      val value = when (source) {
        "mic" -> SOURCE_MIC
        "voiceCommunication" -> SOURCE_VOICE_COMMUNICATION
        else -> null
      }
      // Unknown names are refused without touching the ADM.
      out["captureSource"] = if (value == null) {
        "refused: unknown source $source"
      } else {
        try {
          val wrapper = publicField(adm, "audioInput") ?: error("no audioInput")
          val field = field(wrapper, "audioSource")
          out["captureSourceWas"] = field.getInt(wrapper)
          field.setInt(wrapper, value)
          // With no AudioRecord yet, the new source is used when one is created; otherwise only
          // from the next capture.
          val applied = field(wrapper, "audioRecord").get(wrapper) == null
          if (applied) "applied" else "appliedFromNextCapture"
        } catch (t: Throwable) {
          "failed: ${t.javaClass.simpleName} ${t.message}"
        }
      }
    }

    (args["aec3FieldTrials"] as? String)?.let { trials ->
      // Ungueltige Strings werden abgelehnt, bevor initFieldTrials sie sieht.
      out["fieldTrials"] = if (!fieldTrialsValid(trials)) {
        "refused: malformed field-trial string"
      } else try {
        // Only a Boolean true keeps the warp trial; any other value leaves the string as given.
        initFieldTrials(mergeFieldTrials(args["keepWarpTrial"] == true, trials))
        "applied"
      } catch (t: Throwable) {
        "failed: ${t.javaClass.simpleName} ${t.message}"
      }
    }
    return out
  }

  /**
   * Mit [keepWarp] wird [WARP_TRIAL] vorangestellt, sofern [extra] ihn noch nicht enthaelt;
   * sonst bleibt [extra] unveraendert.
   */
  fun mergeFieldTrials(keepWarp: Boolean, extra: String): String =
    if (keepWarp && !extra.contains(WARP_TRIAL)) WARP_TRIAL + extra else extra

  /**
   * Valider String-Dialekt: leer oder `Key1/Value1/Key2/Value2/`. Gleiche Dubletten sind
   * erlaubt, Werte-Konflikte nicht.
   */
  fun fieldTrialsValid(trials: String): Boolean {
    if (trials.isEmpty()) return true
    val values = HashMap<String, String>()
    var start = 0
    // "A/1/B/2/" is valid, "A/1/A/1/" is valid, "A/1/A/2/" and "A/1" are not.
    while (start < trials.length) {
      val keySlash = trials.indexOf('/', start)
      // Fails on an empty key or a missing slash.
      if (keySlash <= start) return false
      val valueSlash = trials.indexOf('/', keySlash + 1)
      // Fails on an empty value or a missing closing slash.
      if (valueSlash <= keySlash + 1) return false
      val key = trials.substring(start, keySlash)
      val value = trials.substring(keySlash + 1, valueSlash)
      val previous = values.put(key, value)
      if (previous != null && previous != value) return false
      start = valueSlash + 1
    }
    return true
  }

  /**
   * Tries a public field first, then falls back to declared fields, including private ones.
   */
  private fun publicField(target: Any, name: String): Any? = try {
    target.javaClass.getField(name).get(target)
  } catch (_: Throwable) {
    field(target, name).get(target)
  }

  /**
   * getDeclaredField sees only one class's own fields, so the superclass chain is walked until a
   * match is found.
   */
  private fun field(target: Any, name: String): Field {
    var type: Class<*>? = target.javaClass
    while (type != null) {
      try {
        return type.getDeclaredField(name).apply { isAccessible = true }
      } catch (_: NoSuchFieldException) {
        type = type.superclass
      }
    }
    throw NoSuchFieldException("${target.javaClass.name}.$name")
  }
}
