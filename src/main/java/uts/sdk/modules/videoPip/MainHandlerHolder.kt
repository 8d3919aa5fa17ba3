/*
 * Holds one shared Handler bound to the main Looper, so work posted to it runs on the UI thread.
 */
package uts.sdk.modules.videoPip

import android.os.Handler
import android.os.Looper

/**
 * 主线程Handler单例（统一管理，避免重复创建）
 */
open class MainHandlerHolder {
    companion object {
        var handler = Handler(Looper.getMainLooper())
    }
}
