/*
 * Drives the script-facing ByJs entry points under Robolectric, with Recorder instances standing
 * in for script callbacks, and checks that player events and floating-window results reach those
 * callbacks with the expected arguments. The floating window is reached through
 * FloatingWindowControllerByJs itself rather than an instance, so the @After step hides it and
 * lets the looper run before the next test.
 */
package uts.sdk.modules.videoPip

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ByJsTest {
    private val host = PageHost()

    /** A script function as the runtime hands it in, recording each call's arguments. */
    class Recorder : UTSCallback() {
        // Each entry holds one call's arguments in order; the test reads index 0 as the event name
        // and index 1 as its payload.
        val calls = ArrayList<List<Any?>>()
        override fun invoke(vararg args: Any?) {
            calls.add(args.toList())
        }
    }

    @After
    fun hideWindow() {
        FloatingWindowControllerByJs.hideFloatingWindowInternalByJs()
        host.run(100)
    }

    @Test
    fun forwardersHandTheirCallbacksTheEventsAndResults() {
        ShadowSettings.setCanDrawOverlays(true)
        val events = Recorder()
        val controller = VideoPlayerControllerByJs()
        host.parent.addView(controller.createPlayerViewByJs(true, false, false, true, false, "contain", events))
        controller.loadVideoByJs(PageHost.tone(1), 0)
        host.run(1500)
        val names = events.calls.map { it[0] }
        assertTrue(names.containsAll(listOf("waiting", "ready", "play", "ended")))
        // tone(1) writes a one-second WAV, so the ready payload's duration is expected as 1.0.
        assertEquals(1.0, (events.calls.first { it[0] == "ready" }[1] as UTSJSONObject).getNumber("duration"))

        val permission = Recorder()
        FloatingWindowControllerByJs.requestPermissionByJs(permission)
        val created = Recorder()
        FloatingWindowControllerByJs.createFloatingWindowByJs(controller, created)
        host.run(50)
        // Overlay permission was granted through ShadowSettings above, so each callback is
        // expected exactly once: permission with true, creation with true and the exact message
        // text.
        assertEquals(listOf(listOf(true)), permission.calls)
        assertEquals(listOf(listOf(true, "悬浮窗创建成功")), created.calls)
        assertTrue(FloatingWindowControllerByJs.isFloatingWindowShowingByJs())
    }
}
