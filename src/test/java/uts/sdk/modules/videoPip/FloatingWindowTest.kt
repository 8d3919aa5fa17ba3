/*
 * Tests the floating-window mode of VideoPipComponent under Robolectric on a 400x800 dp mdpi
 * screen, where one dp is one pixel. mounted builds and mounts a component on a two-second tone,
 * and entered also grants the overlay permission and requests picture-in-picture; most tests start
 * from entered. Each test then inspects the window through PageHost.overlay, whose child 0 is the
 * floating PlayerView and child 1 is clicked as the close button, and reads the events recorded by
 * the host. The window is reached through FloatingWindowController itself, so the @After step
 * hides it and runs the looper before the next test.
 */
package uts.sdk.modules.videoPip

import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class FloatingWindowTest {
    private val host = PageHost()

    @After
    fun hideWindow() {
        FloatingWindowController.hideFloatingWindowInternal()
        host.run(300)
    }

    private fun mounted(): VideoPipComponent {
        val component = host.component(mapOf("src" to PageHost.tone(2), "objectFit" to "contain", "isLive" to false))
        component.mount()
        host.run(100)
        return component
    }

    private fun entered(): VideoPipComponent {
        ShadowSettings.setCanDrawOverlays(true)
        val component = mounted()
        component.requestPictureInPicture()
        host.run(100)
        return component
    }

    /**
     * Builds a single-pointer event with equal down and event times and dispatches it straight to
     * the view, then recycles it. The coordinates are raw values, which equal pixels on this
     * screen.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun withoutPermissionRequestOpensTheSettingsScreenAndCreationFails() {
        ShadowSettings.setCanDrawOverlays(false)
        val component = mounted()
        assertFalse(component.checkFloatingPermission())
        component.requestPictureInPicture()
        host.run(100)

        // Without permission, the request is expected to start the overlay-permission settings
        // screen for this app's package, as recorded by the Activity shadow.
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:" + host.activity.packageName, intent.dataString)
        assertEquals("需要悬浮窗权限", (host.events.last().second as UTSJSONObject).getString("errMsg"))
        assertNull(host.overlay())
        assertFalse(component.isPictureInPicture())
    }

    @Test
    fun enteringMovesThePlayerIntoTheFloatingWindow() {
        val component = entered()
        val floating = host.overlay()!!.getChildAt(0) as PlayerView
        // The player is expected to move rather than be shared: the floating view holds it and the
        // page's view is left with none.
        assertSame(component.controller!!.getPlayer(), floating.player)
        assertNull(component.playerView!!.player)
        assertTrue(component.isPictureInPicture())
        assertEquals("enterpictureinpicture", host.names().last())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, floating.resizeMode)

        // A later objectFit change is expected to reach the floating view as well, switching it
        // from FIT to FILL.
        component.componentSetObjectFit("fill")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, floating.resizeMode)
    }

    @Test
    fun withoutAPlayerAToastExplainsWhy() {
        ShadowSettings.setCanDrawOverlays(true)
        // No src is given, so the first attempt has no controller at all. After mount and dispose
        // the controller exists but has no player, which gives a different toast.
        val component = host.component(mapOf("isLive" to false))
        component.createFloatingWindow()
        assertEquals("播放器未初始化", ShadowToast.getTextOfLatestToast())

        component.mount()
        component.controller!!.dispose()
        component.createFloatingWindow()
        assertEquals("播放器实例不存在", ShadowToast.getTextOfLatestToast())
        host.run(100)
        assertNull(host.overlay())
    }

    @Test
    fun dragMovesTheWindowAndSnapsItWhileATapEmitsFloatingclick() {
        entered()
        val overlay = host.overlay()!!
        val floating = overlay.getChildAt(0)
        val params = overlay.layoutParams as WindowManager.LayoutParams
        val screen = host.activity.resources.displayMetrics
        val startX = params.x
        val startY = params.y

        touch(floating, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 5 px move leaves the window where it was. The next move, -60 and +600 from the down
        // point, is expected to shift it by exactly that.
        touch(floating, MotionEvent.ACTION_MOVE, 105f, 105f)
        assertEquals(startX, params.x)
        touch(floating, MotionEvent.ACTION_MOVE, 40f, 700f)
        assertEquals(startX - 60, params.x)
        assertEquals(startY + 600, params.y)
        // On release the window is expected to snap to 20 px from the nearest edges: x becomes 20,
        // and y becomes the screen height minus the window height minus 20.
        touch(floating, MotionEvent.ACTION_UP, 40f, 700f)
        assertEquals(20, params.x)
        assertEquals(screen.heightPixels - overlay.height - 20, params.y)

        touch(floating, MotionEvent.ACTION_DOWN, 100f, 700f)
        // Dragging from (100,700) to (400,0) ends near the top right, so release is expected to
        // pin the window 20 px from the right and top edges. Because this was a drag, no
        // floatingclick follows.
        touch(floating, MotionEvent.ACTION_MOVE, 400f, 0f)
        touch(floating, MotionEvent.ACTION_UP, 400f, 0f)
        assertEquals(screen.widthPixels - overlay.width - 20, params.x)
        assertEquals(20, params.y)
        host.run(50)
        assertFalse(host.names().contains("floatingclick"))

        touch(floating, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move of 2 px and 1 px counts as a tap and is expected to emit floatingclick.
        touch(floating, MotionEvent.ACTION_UP, 102f, 101f)
        host.run(50)
        assertEquals("floatingclick", host.names().last())
    }

    @Test
    fun exitAndTheCloseButtonGiveThePlayerBack() {
        val component = entered()
        val player = component.controller!!.getPlayer()!!
        // Exit is expected to hand the same player instance back to the page's PlayerView and emit
        // leavepictureinpicture.
        component.exitPictureInPicture()
        host.run(300)
        assertNull(host.overlay())
        assertSame(player, component.playerView!!.player)
        assertFalse(component.isPictureInPicture())
        assertEquals("leavepictureinpicture", host.names().last())

        component.play()
        component.requestPictureInPicture()
        host.run(100)
        // Events are cleared so that the check below sees only what the close click emits.
        host.events.clear()
        host.overlay()!!.getChildAt(1).performClick()
        host.run(100)
        assertNull(host.overlay())
        // Closing is expected to pause the playback started by play above, as well as hand the
        // player back.
        assertFalse(player.playWhenReady)
        assertSame(player, component.playerView!!.player)
        assertFalse(component.isPictureInPicture())
        assertTrue(host.names().contains("leavepictureinpicture"))
    }

    @Test
    fun unloadWhilePictureInPictureKeepsTheControllerUntilLeaving() {
        val component = entered()
        // After unmount the controller is expected to survive while the window shows. It is
        // cleared only once picture-in-picture is left, whether by exit or by the close button
        // below.
        component.unmount()
        host.run(100)
        assertNotNull(component.controller!!.getPlayer())

        component.exitPictureInPicture()
        host.run(300)
        assertNull(component.controller)
        assertEquals("leavepictureinpicture", host.names().last())

        val closed = entered()
        closed.unmount()
        host.overlay()!!.getChildAt(1).performClick()
        host.run(100)
        assertNull(closed.controller)
    }

    @Test
    fun destroyRemovesTheWindowAndReleasesThePlayer() {
        val component = entered()
        FloatingWindowControllerByJs.destroyFloatingWindowByJs()
        host.run(100)
        assertNull(host.overlay())
        assertFalse(FloatingWindowController.isFloatingWindowShowing())
        // The controller object remains, but its player is expected to be gone after destroy.
        assertNull(component.controller!!.getPlayer())
    }
}
