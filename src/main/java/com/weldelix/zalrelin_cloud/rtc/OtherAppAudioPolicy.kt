package com.weldelix.zalrelin_cloud.rtc

/**
 * Foreign-audio decision core for "is something else playing audio?".
 *
 * Pure (no Android types); only [Player] mirrors the two
 * [android.media.AudioAttributes] ints.
 */
object OtherAppAudioPolicy {

    /**
     * Same values as the AudioAttributes usage constants, kept local so this object needs no
     * Android types.
     */
    private const val USAGE_UNKNOWN = 0
    private const val USAGE_MEDIA = 1
    private const val USAGE_ASSISTANCE_NAVIGATION_GUIDANCE = 12
    private const val USAGE_GAME = 14
    private const val USAGE_ASSISTANT = 16

    private const val CONTENT_TYPE_UNKNOWN = 0

    /** Usages that count as audible foreign playback. */
    private val audible = setOf(
        USAGE_UNKNOWN,
        USAGE_MEDIA,
        USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
        USAGE_GAME,
        USAGE_ASSISTANT,
    )

    /**
     * One active playback stream, reduced to what the policy needs.
     *
     * [onSpeaker]: whether it plays on an acoustic output; null = routing
     * unknown.
     */
    data class Player(
        val usage: Int,
        val contentType: Int,
        val onSpeaker: Boolean?,
    )

    /**
     * Single-player variant of [foreignPlayers]; a null [ownPlayout] means
     * no own player.
     */
    fun foreignPlayers(players: List<Player>, ownPlayout: Player?): Int =
        foreignPlayers(players, listOfNotNull(ownPlayout))

    /**
     * Counts the foreign players: those NOT equal (usage+contentType) to one
     * of the [own] players, with an audible usage and not known to be off
     * the speaker. Each own player matches at most one player.
     */
    fun foreignPlayers(players: List<Player>, own: List<Player>): Int {
        // Mutable copy so each own player cancels one stream only: two identical media streams
        // against one own media player leave one foreign.
        val twins = own.toMutableList()
        var foreign = 0
        for (p in players) {
            // Matching ignores onSpeaker, so an own player cancels a twin whatever its routing.
            val i = twins.indexOfFirst {
                it.usage == p.usage &&
                    it.contentType == p.contentType
            }
            if (i >= 0) {
                twins.removeAt(i)
                continue
            }
            // Unknown routing (null) still counts; only a stream known to be off the speaker is
            // skipped.
            if (p.usage in audible && p.onSpeaker != false) foreign++
        }
        return foreign
    }

    /**
     * Player of the keep-alive dummy: [usage] with unknown content type,
     * on speaker.
     */
    fun keepAlivePlayer(usage: Int) = Player(usage, CONTENT_TYPE_UNKNOWN, true)

    /**
     * Effective engine mute from the user toggle and the optional
     * foreign-audio auto-mute: muted as soon as either is set.
     */
    fun engineMute(userMuted: Boolean, autoMuted: Boolean): Boolean =
        userMuted || autoMuted

    /**
     * Action parsed from its wire name via [Companion.parse]; unknown or
     * missing names map to [NONE].
     */
    enum class Action {
        NONE,

        PLATFORM_EFFECTS,

        VOICE_COMMUNICATION,

        MUTE;

        companion object {
            fun parse(wire: String?): Action = when (wire) {
                "platformEffects" -> PLATFORM_EFFECTS
                "voiceCommunication" -> VOICE_COMMUNICATION
                "mute" -> MUTE
                else -> NONE
            }
        }
    }

    /**
     * Debounces a raw boolean: a change is only taken over once it has held
     * for [onDelayMs] (to true) or [offDelayMs] (to false).
     */
    class Debouncer(
        private val onDelayMs: Long,
        private val offDelayMs: Long,
    ) {
        var state = false
            private set
        private var pendingSince: Long? = null

        fun update(raw: Boolean, nowMs: Long): Boolean {
            // Returning to the stable state drops the pending change, so the delay restarts from
            // zero: on at 0, off again at 500, nothing is taken over.
            if (raw == state) {
                pendingSince = null
                return state
            }
            // The first differing sample starts the timer.
            val since = pendingSince ?: nowMs.also { pendingSince = it }
            if (nowMs - since >= if (raw) onDelayMs else offDelayMs) {
                state = raw
                pendingSince = null
            }
            return state
        }

        /** When a recheck is due for a pending change; null if none is pending. */
        fun nextCheckAt(): Long? =
            pendingSince?.plus(if (state) offDelayMs else onDelayMs)

        fun reset() {
            state = false
            pendingSince = null
        }
    }
}
