// Host stand-in: the runtime's page instance. Events that components emit reach its listener.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(
    val context: Context,
    private val eventListener: (event: String, data: Any?) -> Unit,
) {
    fun fireEvent(event: String, data: Any?) {
        eventListener(event, data)
    }
}
