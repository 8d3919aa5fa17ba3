/*
 * Defers a callback: stores the event name and data, then passes both to the callback when run.
 */
package uts.sdk.modules.videoPip

import io.dcloud.uts.UTSJSONObject

// 事件回调任务
class EventTriggerRunnable(
    private val callback: (event: String, data: UTSJSONObject) -> Unit,
    private val event: String,
    private val data: UTSJSONObject
) : Runnable {
    override fun run() {
        callback(event, data)
    }
}
