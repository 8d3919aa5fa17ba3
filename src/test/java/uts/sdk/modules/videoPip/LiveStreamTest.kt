/*
 * Checks how VideoPlayerController treats live sources differently from on-demand ones. Each test
 * mounts components on a two-second tone with loop requested and then works directly on their
 * controllers. Both tests read playWhenReady, which starts false because autoplay is not set, to
 * see whether a controller restarted playback.
 */
package uts.sdk.modules.videoPip

import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveStreamTest {
    private val host = PageHost()

    private fun mounted(isLive: Boolean): VideoPlayerController {
        val component = host.component(mapOf("src" to PageHost.tone(2), "isLive" to isLive, "loop" to true))
        component.mount()
        host.run(200)
        return component.controller!!
    }

    @Test
    fun liveIgnoresSeekAndLoopAndRetriesAfterTheBufferingTimeout() {
        val live = mounted(isLive = true)
        val vod = mounted(isLive = false)
        val player = live.getPlayer()!!
        // loop is true in the attributes, yet a live source is expected to stay at REPEAT_MODE_OFF
        // and to ignore seek(1).
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        live.seek(1)
        assertEquals(0, player.currentPosition)

        live.scheduleBufferTimeout()
        vod.scheduleBufferTimeout()
        // The live player is expected not to retry by 14 s of fake time but to retry by 15.5 s.
        // The on-demand player is never expected to restart.
        host.run(14_000)
        assertFalse(player.playWhenReady)
        host.run(1_500)
        assertTrue(player.playWhenReady)
        assertFalse(vod.getPlayer()!!.playWhenReady)
    }

    @Test
    fun stallReconnectsOnlyWhenNearlyFrozenForLong() {
        val frozen = mounted(isLive = true)
        val moving = mounted(isLive = true)
        frozen.checkLiveStall(10_000)
        frozen.checkLiveStall(10_050)
        assertFalse(frozen.getPlayer()!!.playWhenReady)
        moving.checkLiveStall(10_000)
        // Thread.sleep passes real time, not the looper's fake clock, so the checks around it are
        // over 12 s apart in wall-clock time. The stream that advanced by 600 is expected to stay
        // as it is, while the one that advanced by 100 in all is expected to reconnect.
        Thread.sleep(12_100)
        moving.checkLiveStall(10_600)
        assertFalse(moving.getPlayer()!!.playWhenReady)
        frozen.checkLiveStall(10_100)
        assertTrue(frozen.getPlayer()!!.playWhenReady)
    }
}
