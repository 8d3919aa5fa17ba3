/*
 * Turns media3 Player callbacks into named events sent through the controller's triggerEvent, each
 * with a UTSJSONObject argument. It also drives the controller's buffer timeout and progress loop.
 * Playback state changes start the timeout on buffering and cancel it in every other handled
 * state. Changes in playing status emit play or pause and start or stop progress updates. A player
 * error emits "error" and then asks the controller to retry the current stream. Every other
 * listener callback is an empty override.
 */
package uts.sdk.modules.videoPip

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

import io.dcloud.uts.UTSJSONObject

/**
 * ExoPlayer事件监听器
 */
open class PlayerListenerImpl(
    private var controller: VideoPlayerController
) : Player.Listener {

    /**
     * Only these four states are handled, and the when has no else branch. Entering BUFFERING
     * schedules the timeout, and READY, ENDED and IDLE each cancel it, so leaving buffering by any
     * of those paths clears the pending timeout.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                controller.scheduleBufferTimeout()
                // "waiting" carries an empty object, because no position or duration is attached
                // while buffering.
                controller.triggerEvent("waiting", UTSJSONObject())
            }
            Player.STATE_READY -> {
                controller.cancelBufferTimeout()
                val readyArg = UTSJSONObject()
                // The duration is in milliseconds and is sent in seconds, so 90500 ms becomes
                // 90.5. If the player is null, or the duration is unknown (C.TIME_UNSET, as for
                // a live stream), "ready" is sent without a duration.
                controller.getPlayer()?.let { player ->
                    if (player.duration != C.TIME_UNSET) readyArg.set("duration", player.duration / 1000.0)
                }
                controller.triggerEvent("ready", readyArg)
            }
            Player.STATE_ENDED -> {
                controller.cancelBufferTimeout()
                // "ended" is sent with an empty object; stopping progress is left to
                // onIsPlayingChanged, which sees playback stop.
                controller.triggerEvent("ended", UTSJSONObject())
            }
            Player.STATE_IDLE -> {
                controller.cancelBufferTimeout()
            }
        }
    }

    /**
     * Starting and stopping the progress loop is tied to the playing flag, not to the playback
     * state, so any pause, end or stall that stops playback also stops timeupdate events.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            controller.triggerEvent("play", UTSJSONObject())
            controller.startProgressUpdate()
        } else {
            controller.triggerEvent("pause", UTSJSONObject())
            controller.stopProgressUpdate()
        }
    }

    /**
     * The error event is sent before the retry, so JS learns of the failure whatever the retry
     * does. An exception with a null message sends the fallback text 播放器错误 as errMsg.
     */
    override fun onPlayerError(error: PlaybackException) {
        val errorArg = UTSJSONObject()
        errorArg.set("errMsg", error.message ?: "播放器错误")
        controller.triggerEvent("error", errorArg)
        
        // 尝试重新连接当前正在播放的流地址
        controller.retryCurrentStream()
    }

    // 其他不需要处理的回调
    override fun onTimelineChanged(timeline: Timeline, reason: Int): Unit {}
    override fun onTracksChanged(tracks: Tracks): Unit {}
    override fun onPlayerErrorChanged(error: PlaybackException?): Unit {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters): Unit {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long): Unit {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long): Unit {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long): Unit {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata): Unit {}
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int): Unit {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int): Unit {}
    override fun onAudioSessionIdChanged(audioSessionId: Int): Unit {}
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes): Unit {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo): Unit {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean): Unit {}
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands): Unit {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters): Unit {}
    override fun onIsLoadingChanged(isLoading: Boolean): Unit {}
    override fun onLoadingChanged(isLoading: Boolean): Unit {}
    override fun onPositionDiscontinuity(reason: Int): Unit {}
    /**
     * Left empty, so playback state and playing status arrive only through onPlaybackStateChanged
     * and onIsPlayingChanged above, and events are not sent twice.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int): Unit {}
    override fun onRepeatModeChanged(repeatMode: Int): Unit {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean): Unit {}
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int): Unit {}
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int): Unit {}
    override fun onVideoSizeChanged(videoSize: VideoSize): Unit {}
    override fun onSurfaceSizeChanged(width: Int, height: Int): Unit {}
    override fun onRenderedFirstFrame(): Unit {}
    override fun onCues(cueGroup: CueGroup): Unit {}
    override fun onVolumeChanged(volume: Float): Unit {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean): Unit {}
    /**
     * Also empty, so the grouped event callback adds nothing and each change is handled only
     * through its own callback.
     */
    override fun onEvents(player: Player, events: Player.Events): Unit {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata): Unit {}
    override fun onMetadata(metadata: Metadata): Unit {}
	// 实现Player.Listener接口中需要的方法
    override fun onCues(cues: List<Cue>): Unit {
        // 空实现
    }
}
