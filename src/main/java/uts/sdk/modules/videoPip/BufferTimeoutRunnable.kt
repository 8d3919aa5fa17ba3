/*
 * Runnable that calls controller.retryCurrentStream each time it is run.
 */
package uts.sdk.modules.videoPip

// 缓冲超时重试任务
class BufferTimeoutRunnable(
    private val controller: VideoPlayerController
) : Runnable {
    override fun run() {
        controller.retryCurrentStream()
    }
}
