/*
 * Polling task that runs only while the player is playing. Each run sends a timeupdate event with
 * the position and, when it is known, the duration, both in seconds. It passes the raw position in
 * milliseconds to the controller's live-stall check and then reposts itself on the controller's
 * handler.
 */
package uts.sdk.modules.videoPip

import androidx.media3.common.C
import io.dcloud.uts.UTSJSONObject

/**
 * 进度更新Runnable
 */
open class ProgressUpdateRunnable(
    private var controller: VideoPlayerController
) : Runnable {
    
    override fun run() {
        val player = controller.getPlayer()
        val handler = controller.getHandler()
        
        // When the player is null or not playing, the task does not repost, so the loop ends until
        // it is posted again. For example, a currentPosition of 12345 ms is sent as 12.345.
        if (player != null && player.isPlaying) {
            val timeupdateArg = UTSJSONObject()
            timeupdateArg.set("currentTime", player.currentPosition / 1000.0)
            if (player.duration != C.TIME_UNSET) timeupdateArg.set("duration", player.duration / 1000.0)
            controller.triggerEvent("timeupdate", timeupdateArg)
            controller.checkLiveStall(player.currentPosition)
            handler.postDelayed(this, 500) // 每秒更新2次
        }
    }
}
