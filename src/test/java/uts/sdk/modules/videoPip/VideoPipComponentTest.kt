/*
 * Tests how a VideoPipComponent built from attribute maps drives its media3 player and PlayerView.
 * It covers mount and unmount, attributes applied at mount and later through the componentSet
 * setters, and script calls such as play, seek and stop with the events they emit. It also checks
 * how controls and objectFit map to the view. Each test builds its own PageHost and WAV tone, and
 * host.run advances the fake clock so that the player's work and the emitted events happen.
 */
package uts.sdk.modules.videoPip

import android.net.Uri
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPipComponentTest {
    private val host = PageHost()

    @Test
    fun mountGivesBoundPlayerViewFillingItsParentAndUnmountReleases() {
        val component = host.component(mapOf("src" to PageHost.tone(1)))
        component.mount()
        // UTSComponent.mount adds the host view with WRAP_CONTENT, so MATCH_PARENT below means the
        // component resized the PlayerView after it was added.
        val view = host.parent.getChildAt(0) as PlayerView
        assertSame(component.controller!!.getPlayer(), view.player)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.height)

        component.unmount()
        host.run(100)
        // Unmount is expected to drop the controller and take the view out of the parent.
        assertNull(component.controller)
        assertEquals(0, host.parent.childCount)
    }

    @Test
    fun propertiesReachThePlayerAndLaterChangesApply() {
        val first = PageHost.tone(3)
        val component = host.component(mapOf("src" to first, "autoplay" to true, "loop" to true,
            "muted" to true, "initialTime" to 1.5, "isLive" to false))
        component.mount()
        val player = component.controller!!.getPlayer()!!
        assertEquals(Uri.parse(first), player.currentMediaItem!!.localConfiguration!!.uri)
        // initialTime is in seconds, so 1.5 becomes a position of 1500 ms, and muted is expected
        // as a volume of 0.
        assertEquals(1500, player.currentPosition)
        assertTrue(player.playWhenReady)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertEquals(0f, player.volume)

        val second = PageHost.tone(1)
        component.componentSetAutoplay(false)
        component.componentSetMuted(false)
        component.componentSetSrc(second)
        assertFalse(player.playWhenReady)
        assertEquals(1f, player.volume)
        assertEquals(Uri.parse(second), player.currentMediaItem!!.localConfiguration!!.uri)
        // An empty src is expected to be ignored, which keeps the second tone loaded.
        component.componentSetSrc("")
        assertEquals(Uri.parse(second), player.currentMediaItem!!.localConfiguration!!.uri)
        component.componentSetLoop(false)
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
    }

    @Test
    fun playPauseSeekStopReachThePlayerAndEmitEvents() {
        val component = host.component(mapOf("src" to PageHost.tone(2), "isLive" to false))
        component.mount()
        host.run(200)
        val player = component.controller!!.getPlayer()!!
        // seek takes seconds, so 1.5 lands at 1500 ms of the two-second tone.
        component.seek(1.5)
        assertEquals(1500, player.currentPosition)
        component.play()
        assertTrue(player.playWhenReady)
        host.run(2000)
        assertEquals("waiting", host.names().first())
        // Playing the last half second to the end is expected to finish with play, ended and
        // pause, after which duration reads 2 seconds.
        assertEquals(listOf("play", "ended", "pause"), host.names().takeLast(3))
        assertEquals(2, component.duration)
        component.pause()
        assertFalse(player.playWhenReady)
        component.stop()
        // stop is expected to leave the player idle, not merely paused.
        assertEquals(Player.STATE_IDLE, player.playbackState)

        component.loadVideo(File("/no/such/file.wav").toURI().toString())
        // A missing file fails to load; up to 6 s of fake time are allowed before the last error
        // event is read.
        host.run(6_000)
        val error = host.events.last { it.first == "error" }.second as UTSJSONObject
        assertNotNull(error.getString("errMsg"))
    }

    @Test
    fun controlsAndObjectFitFollowTheirProperties() {
        val component = host.component(mapOf("src" to PageHost.tone(1), "objectFit" to "fill", "controls" to false))
        component.mount()
        host.run(100)
        val view = component.playerView!!
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        assertFalse(view.useController)

        component.componentSetControls(true)
        assertTrue(view.useController)
        // objectFit values are expected to be trimmed and matched regardless of case, so " Cover "
        // gives ZOOM, while an unknown value falls back to FIT.
        component.componentSetObjectFit(" Cover ")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        component.componentSetObjectFit("whatever")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
    }
}
