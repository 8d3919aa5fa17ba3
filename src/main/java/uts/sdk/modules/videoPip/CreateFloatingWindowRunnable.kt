/*
 * Wraps a createFloatingWindowInternal call in a Runnable so it can be posted to a handler,
 * passing the controller and callback through unchanged.
 */
package uts.sdk.modules.videoPip

// 在主线程创建浮窗
class CreateFloatingWindowRunnable(
    private val controller: VideoPlayerController,
    private val callback: (success: Boolean, msg: String) -> Unit
) : Runnable {
    override fun run() {
        FloatingWindowController.createFloatingWindowInternal(controller, callback)
    }
}
