/*
 * Exposes FloatingWindowController's floating-window operations as companion functions that plugin
 * JS can call without an instance. Most of them forward to the matching controller method
 * unchanged and return its result. The three that take a UTSCallback first store on callback.fnJS
 * a Kotlin function that forwards its arguments to callback.invoke. They then cast fnJS to the
 * function type the controller expects and pass it on, so the controller reports back to JS
 * through that callback.
 */
package uts.sdk.modules.videoPip

import io.dcloud.uts.UTSCallback

/**
 * UTS 侧： 纯 JS 调用入口（无 @UTSJS）
 */
open class FloatingWindowControllerByJs: FloatingWindowController() {
    companion object {
        /**
         * 供插件 JS 直接调用
         */
        fun checkPermissionByJs(): Boolean {
            return FloatingWindowController.checkPermission()
        }

        fun requestPermissionByJs(callback: UTSCallback) {
            // JS → UTS 回调包装（包装函数缓存在 callback 上，仅创建一次）
            if (callback.fnJS == null) {
                callback.fnJS = fun(success: Boolean) {
                    callback.invoke(success)
                }
            }
            FloatingWindowController.requestPermission(callback.fnJS as (success: Boolean) -> Unit)
        }

        fun createFloatingWindowByJs(videoController: VideoPlayerController, callback: UTSCallback) {
            // JS → UTS 回调包装（包装函数缓存在 callback 上，仅创建一次）
            if (callback.fnJS == null) {
                callback.fnJS = fun(success: Boolean, message: String) {
                    callback.invoke(success, message)
                }
            }
            // Both creation functions build the same two-argument wrapper, so the controller's
            // success flag and message reach JS in that order.
            FloatingWindowController.createFloatingWindow(videoController, callback.fnJS as (success: Boolean, message: String) -> Unit)
        }

        fun createFloatingWindowInternalByJs(videoController: VideoPlayerController, callback: UTSCallback) {
            // JS → UTS 回调包装（包装函数缓存在 callback 上，仅创建一次）
            if (callback.fnJS == null) {
                callback.fnJS = fun(success: Boolean, message: String) {
                    callback.invoke(success, message)
                }
            }
            FloatingWindowController.createFloatingWindowInternal(videoController, callback.fnJS as (success: Boolean, message: String) -> Unit)
        }

        /**
         * resizeMode is passed through as given, and the controller decides how each value is
         * applied to the floating view.
         */
        fun applyResizeModeToFloatingViewByJs(resizeMode: Int) {
            FloatingWindowController.applyResizeModeToFloatingView(resizeMode)
        }

        fun showFloatingWindowByJs() {
            FloatingWindowController.showFloatingWindow()
        }

        fun hideFloatingWindowByJs() {
            FloatingWindowController.hideFloatingWindow()
        }

        fun hideFloatingWindowInternalByJs() {
            FloatingWindowController.hideFloatingWindowInternal()
        }

        fun destroyFloatingWindowByJs() {
            FloatingWindowController.destroyFloatingWindow()
        }

        fun isFloatingWindowShowingByJs(): Boolean {
            return FloatingWindowController.isFloatingWindowShowing()
        }
    }
}
