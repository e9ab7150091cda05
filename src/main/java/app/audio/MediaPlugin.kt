/*
 * Holds a recorder's state and answers two platform-channel requests: a media-info query for the
 * file at the configured source path, and the outcome of the record-audio permission request.
 * `getMediaInfo` reads the duration with `MediaMetadataRetriever` and replies with the path and
 * duration, while `onRequestPermissionsResult` answers the stored pending result.
 */
package app.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaMetadataRetriever

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.HashMap

import D6.AudioEncoder
import D6.SessionTracker

class MediaPlugin : PluginRegistry.RequestPermissionsResultListener {

    var worker: Thread? = null
    var listener: RecordingListener? = null
    var source: RecorderSettings? = null

    /**
     * Starts out as `Disposed`.
     */
    var state: RecorderState = RecorderState.Disposed

    var recorder: AudioRecord? = null
    val sessionTracker = SessionTracker()
    var channel: MethodChannel? = null
    var pendingResult: ResultForwarder? = null
    val requiredPermissions =
        arrayOf(
            Manifest.permission.RECORD_AUDIO,
        )
    var encoder: AudioEncoder? = null
    var outputFormat: Encoder? = null
    var wavWriter: WavWriter? = null
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile var recordedBytes: Long = 0
    var sessionId: Int? = null
    var startTime: Long = 0


    fun getMediaInfo(
        result: MethodChannel.Result
    ) {
        val path = source?.path

        val retriever = MediaMetadataRetriever()
        // Stays -1 when there is no duration, or when opening the file or parsing the number
        // throws, since every exception is swallowed.
        var durationMs = -1
        try {
            retriever.setDataSource(path)
            val duration: String? =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (duration != null) durationMs = duration.toInt()
        } catch (e: Exception) {
        } finally {
            // Released in `finally`, so the retriever is freed on success and on failure alike.
            retriever.release()
        }

        val map = HashMap<String, Any?>()
        map["resultFilePath"] = source?.path
        map["resultDuration"] = durationMs
        result.success(map)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Only request code 1001 is handled, and the pending result gets a reply only if one is
        // stored.
        if (requestCode == 1001) {
            pendingResult?.run {
                val isGranted =
                    grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED
                result.success(isGranted)
            }

            // Returns true only when the first permission was granted, so a denied request returns
            // false even though its reply was sent.
            if (
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
        }
        return false
    }
}
