/*
 * Adapts a Kotlin lambda to Runnable, so it can be posted to a Handler.
 */
package uts.sdk.modules.videoPip

/**
 * 通用主线程任务Runnable（用于统一包装主线程操作）
 */
open class MainThreadRunnable(
    private var action: () -> Unit
) : Runnable {
    override fun run() {
        action()
    }
}
