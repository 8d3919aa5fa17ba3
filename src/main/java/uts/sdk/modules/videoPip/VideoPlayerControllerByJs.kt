/*
 * Exposes each VideoPlayerController method to the script side under a ByJs name, each passing its
 * arguments straight to the inherited method and returning its result. Only createPlayerViewByJs
 * adds logic: it turns the UTSCallback into the Kotlin function type the base class expects for
 * events.
 */
package uts.sdk.modules.videoPip

import android.os.Handler

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class VideoPlayerControllerByJs : VideoPlayerController() {
	fun createPlayerViewByJs(autoplay: Boolean, muted: Boolean, loop: Boolean, controls: Boolean, isLive: Boolean, objectFit: String, callback: UTSCallback): PlayerView {
		// If the callback already holds a script function it is cast and passed on; otherwise a
		// lambda forwarding to callback.invoke is stored with setFnJS and read back, so both
		// branches hand over whatever getFnJS holds.
		if (callback.getFnJS() != null) {
			return super.createPlayerView(autoplay, muted, loop, controls, isLive, objectFit, callback.getFnJS() as (event: String, data: UTSJSONObject) -> Unit);
			} else {
			callback.setFnJS({ event: String, data: UTSJSONObject ->
				callback.invoke(event, data)
			});
			return super.createPlayerView(autoplay, muted, loop, controls, isLive, objectFit, callback.getFnJS() as (event: String, data: UTSJSONObject) -> Unit);
		}
	}
	fun loadVideoByJs(url: String, initialTime: Number): Unit {
		super.loadVideo(url, initialTime);
	}
	fun playByJs(): Unit {
		super.play();
	}
	fun pauseByJs(): Unit {
		super.pause();
	}
	fun seekByJs(position: Number): Unit {
		super.seek(position);
	}
	fun stopByJs(): Unit {
		super.stop();
	}
	fun disposeByJs(): Unit {
		super.dispose();
	}
	/**
	 * Returns seconds, as the base method does.
	 */
	fun getCurrentTimeByJs(): Number {
		return super.getCurrentTime();
	}
	fun getDurationByJs(): Number {
		return super.getDuration();
	}
	fun isPlayingByJs(): Boolean {
		return super.isPlaying();
	}
	fun setVolumeByJs(volume: Number): Unit {
		super.setVolume(volume);
	}
	fun setObjectFitByJs(objectFit: String): Unit {
		super.setObjectFit(objectFit);
	}
	fun applyResizeModeToViewByJs(view: PlayerView?): Unit {
		super.applyResizeModeToView(view);
	}
	fun setUseControllerByJs(useController: Boolean): Unit {
		super.setUseController(useController);
	}
	fun getPlayerByJs(): ExoPlayer? {
		return super.getPlayer();
	}
	fun getPlayerViewByJs(): PlayerView? {
		return super.getPlayerView();
	}
	fun getHandlerByJs(): Handler {
		return super.getHandler();
	}
	fun triggerEventByJs(event: String, data: UTSJSONObject): Unit {
		super.triggerEvent(event, data);
	}
	fun startProgressUpdateByJs(): Unit {
		super.startProgressUpdate();
	}
	fun stopProgressUpdateByJs(): Unit {
		super.stopProgressUpdate();
	}
	fun scheduleBufferTimeoutByJs(): Unit {
		super.scheduleBufferTimeout();
	}
	fun cancelBufferTimeoutByJs(): Unit {
		super.cancelBufferTimeout();
	}
	fun retryCurrentStreamByJs(): Unit {
		super.retryCurrentStream();
	}
	/**
	 * Takes milliseconds, unlike seekByJs, which takes seconds; it has an effect only in live
	 * mode.
	 */
	fun checkLiveStallByJs(currentPositionMs: Long): Unit {
		super.checkLiveStall(currentPositionMs);
	}
}
