/*
 * Runnable whose run calls FloatingWindowController.hideFloatingWindowInternal, so the hide can be
 * posted to a Handler.
 */
package uts.sdk.modules.videoPip

/**
 * 小窗隐藏定时任务
 */
open class HideFloatingWindowRunnable : Runnable {
    override fun run() {
        FloatingWindowController.hideFloatingWindowInternal()
    }
}
