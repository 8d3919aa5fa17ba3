/*
 * Shows a VideoPlayerController's player in a single draggable system overlay and hands the player
 * back to its original view afterwards. All state lives in the companion object, so every caller
 * shares one window, one controller and one isShowing flag. Creation checks overlay permission and
 * the activity, hides any existing window, moves the player from the original PlayerView to a new
 * PlayerView inside a container with a close button, then adds that container through
 * WindowManager as an application overlay and attaches a drag listener. Hiding rebinds the player
 * to the original view, removes the window and clears references; destroying additionally disposes
 * the controller. Results reach callers only through callbacks carrying a success flag and a
 * message.
 */
package uts.sdk.modules.videoPip

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.ui.PlayerView

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

/**
 * Every member sits in the companion object, so instances add nothing; all calls go through
 * FloatingWindowController's shared static state.
 */
open class FloatingWindowController {
    companion object {
        // 浮窗控制器实例
        private var controller: VideoPlayerController? = null
        /**
         * createFloatingWindow, hideFloatingWindow and requestPermission post through this
         * handler; every other method runs on the caller's thread.
         */
        private var mainHandler: Handler = MainHandlerHolder.handler

        // 浮窗相关状态
        private var isShowing: Boolean = false
        /**
         * floatingView holds the PlayerView, while floatingContainer is the view that
         * WindowManager actually adds and removes.
         */
        private var floatingView: PlayerView? = null // 浮动窗口主视图
        private var floatingContainer: FrameLayout? = null // 浮动窗口容器
        private var layoutParams: WindowManager.LayoutParams? = null // 窗口布局参数
        private var windowManager: WindowManager? = null // 浮动窗口管理器
        private var originalView: PlayerView? = null // 原始视频视图，用于在退出画中画时恢复

        /**
         * Posting defers the work, so the public wrappers return before it runs and results arrive
         * only through callbacks.
         */
        private fun runOnMain(runnable: Runnable) {
            mainHandler.post(runnable)
        }

        /**
         * Clears view and window references but leaves controller and isShowing untouched; callers
         * reset those themselves where needed.
         */
        private fun clearWindowRefs() {
            floatingView = null
            floatingContainer = null
            layoutParams = null
            windowManager = null
            originalView = null
        }
        
        // 检查权限
        public fun checkPermission(): Boolean {
            val activity = UTSAndroid.getUniActivity()
            return if (activity != null) {
                Settings.canDrawOverlays(activity)
            } else {
                true // 无法检查，返回true让用户继续尝试
            }
        }
        
        // 请求权限
        public fun requestPermission(callback: (granted: Boolean) -> Unit) {
            // callback(true) after startActivity means the settings screen was opened, not that
            // the permission is now granted; the user decides there.
            runOnMain(MainThreadRunnable({
            try {
                val activity = UTSAndroid.getUniActivity()
                if (activity == null) {
                    callback(false)
                    return@MainThreadRunnable
                }
                
                if (!Settings.canDrawOverlays(activity)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    // The package: URI points the overlay settings screen at this app's own entry.
                    intent.data = Uri.parse("package:${activity.packageName}")
                    try {
                        activity.startActivity(intent)
                        callback(true)
                    } catch (e: Exception) {
                        callback(false)
                    }
                } else {
                    callback(true)
                }
            } catch (e: Exception) {
                callback(false)
            }
        }))
    }
    
    // 创建浮窗
    public fun createFloatingWindow(videoController: VideoPlayerController, callback: (success: Boolean, msg: String) -> Unit) {
        runOnMain(CreateFloatingWindowRunnable(videoController, callback))
    }

    /**
     * Expected to run on the thread that owns the views; every failure reports false with a
     * message, and the failures after the player has been detached first put it back on
     * originalView.
     */
    public fun createFloatingWindowInternal(videoController: VideoPlayerController, callback: (success: Boolean, msg: String) -> Unit) {
        try {
            // 检查权限
            if (!this.checkPermission()) {
                callback(false, "需要悬浮窗权限")
                return
            }

            val activity = UTSAndroid.getUniActivity()
            if (activity == null) {
                callback(false, "无法获取Context")
                return
            }

            // 如果已经显示，先隐藏（在主线程上）
            if (FloatingWindowController.isShowing || FloatingWindowController.floatingView != null) {
                try {
                    this.hideFloatingWindowInternal()
                } catch (e: Exception) {
                    // 隐藏过程中出错，强制清理
                    FloatingWindowController.isShowing = false
                    FloatingWindowController.clearWindowRefs()
                }
            }

            // Stored statically so the close button, the click callback and later hide or destroy
            // calls can reach it after this method returns.
            FloatingWindowController.controller = videoController
            // 保存原始视图，用于在退出画中画时恢复
            FloatingWindowController.originalView = videoController.getPlayerView()

            // 获取窗口管理器（必须在主线程）
            FloatingWindowController.windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // 获取屏幕尺寸
            val metrics = activity.getResources().getDisplayMetrics()
            // Captured once here; the touch listener keeps these values for all later snapping.
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels

            // 重要：不要使用原始视图，因为同一时间只能有一个视图附加到播放器
            // 创建独立的PlayerView，它与现有播放器（已初始化）一起工作
            val player = videoController.getPlayer()
            // Returns before any view is changed, but controller, originalView and windowManager
            // have already been stored above.
            if (player == null) {
                callback(false, "播放器实例不存在")
                return
            }

            // 从原始视图分离播放器（但保持播放器实例有效）
            // 这样播放可以继续，画面会平滑切换
            if (FloatingWindowController.originalView != null) {
                try {
                    // 先检查原始视图的播放器状态
                    val originalPlayer = FloatingWindowController.originalView?.player
                    if (originalPlayer != null) {
                        FloatingWindowController.originalView?.player = null
                    }
                } catch (e: Exception) {
                    // 忽略错误
                }
            }

            // 创建新的PlayerView（独立的视图，用于浮窗）
            val floatingPlayerView: PlayerView
            try {
                floatingPlayerView = PlayerView(activity)
                // 显示播放控制栏
                floatingPlayerView.setUseController(true)
                // 应用resizeMode
                videoController.applyResizeModeToView(floatingPlayerView)
            } catch (error: Exception) {
                // 恢复播放器到原始视图
                val errorMsg = error.message
                // Reattaching undoes the detach above so the original view keeps showing video
                // after this failure.
                if (FloatingWindowController.originalView != null) {
                    try {
                        FloatingWindowController.originalView?.player = player
                    } catch (e: Exception) {}
                }
                callback(false, "创建播放器视图失败: " + (errorMsg ?: "未知错误"))
                return
            }

            try {
                // 将播放器设置到新视图
                floatingPlayerView.setPlayer(player)
            } catch (error: Exception) {
                // 恢复播放器到原始视图
                val errorMsg = error.message
                if (FloatingWindowController.originalView != null) {
                    try {
                        FloatingWindowController.originalView?.player = player
                    } catch (e: Exception) {}
                }
                callback(false, "设置播放器失败: " + (errorMsg ?: "未知错误"))
                return
            }

            // 应用圆角样式
            try {
                // 圆角半径：24px
                val cornerRadiusPx = 24f
                // 创建圆角矩形背景
                val background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.BLACK) // 背景颜色
                    cornerRadius = cornerRadiusPx
                }
                // With clipToOutline set, the view is clipped to the outline the default provider
                // takes from this rounded background.
                floatingPlayerView.background = background
                // 设置裁剪区域，确保子视图也被裁剪为圆角
                floatingPlayerView.clipToOutline = true
            } catch (e: Exception) {
                // 圆角设置失败，不影响功能
            }

            // 创建容器FrameLayout（用于添加关闭按钮）
            val container = FrameLayout(activity)
            val containerParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // 将PlayerView添加到容器
            container.addView(floatingPlayerView, containerParams)

            // Used to turn dp into pixels below, rounding by adding 0.5 before truncating.
            val density = metrics.density

            // 添加关闭按钮（右上角，精致小巧的圆形按钮）
            val closeButton = TextView(activity).apply {
                text = "X"
                setTextColor(Color.WHITE)
                textSize = 12f
                gravity = Gravity.CENTER
                setClickable(true)
                setFocusable(true)
                // 设置背景：半透明黑色圆形
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(180, 0, 0, 0))
                }
                // 添加点击效果
                setOnClickListener {
                    // 关闭浮窗 并 退出画中画状态
                    FloatingWindowController.controller?.pause()
                    // hideFloatingWindow only posts a HideFloatingWindowRunnable, so the
                    // leavepictureinpicture trigger below is made while controller is still set
                    // and before the hide runs.
                    hideFloatingWindow()
                    // 触发退出画中画事件（通知前台退出画中画状态）
                    FloatingWindowController.controller?.triggerEvent("leavepictureinpicture", UTSJSONObject())
                }
            }

            // 按钮尺寸：24dp（根据密度转换为像素）
            val closeButtonParams = FrameLayout.LayoutParams(
                ((24 * density + 0.5).toInt()), // 宽度
                ((24 * density + 0.5).toInt())  // 高度
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                // 距离右边和顶部各6dp，精致的间距
                val marginPx = (6 * density + 0.5).toInt()
                setMargins(0, marginPx, marginPx, 0)
            }
            container.addView(closeButton, closeButtonParams)

            FloatingWindowController.floatingView = floatingPlayerView
            FloatingWindowController.floatingContainer = container

            // 创建布局参数
            // 宽高比9:16
            val windowWidth = 270 // 固定宽度270px
            val windowHeight = 480  // 固定高度480px

            // 不拦截窗口外的触摸事件，并接收窗口外的触摸通知
            val windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            
            FloatingWindowController.layoutParams = WindowManager.LayoutParams(
                windowWidth,
                windowHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                windowFlags, // 悬浮窗口，不阻挡窗口外的点击区域
                PixelFormat.TRANSLUCENT // 透明
            ).apply {
                gravity = Gravity.TOP or Gravity.START // 左侧是X轴方向
                // Example: on a 1080x2340 screen the window starts at x=1080-270-20=790 and
                // y=2340-480-30=1830, the bottom-right corner.
                x = screenWidth - windowWidth - 20 // 初始位置：右侧，左侧移动固定距离
                y = screenHeight - windowHeight - 30 // 初始位置：底部，顶部移动固定距离
            }
            
            try {
                // 将整个容器添加到窗口（必须在主线程）
                // 检查容器是否已经有父视图，如果有则先移除
                val currentParent = FloatingWindowController.floatingContainer?.getParent()
                if (currentParent != null) {
                    try {
                        (currentParent as ViewGroup).removeView(FloatingWindowController.floatingContainer)
                    } catch (e: Exception) {
                    }
                }

                FloatingWindowController.windowManager?.addView(
                    FloatingWindowController.floatingContainer,
                    FloatingWindowController.layoutParams
                )
                FloatingWindowController.isShowing = true
            } catch (error: Exception) {
                val errorMsg = error.message
                // On this failure controller stays set while the view references are cleared.
                FloatingWindowController.isShowing = false
                // 恢复播放器到原始视图
                try {
                    FloatingWindowController.originalView?.player = player
                } catch (e: Exception) {}
                FloatingWindowController.clearWindowRefs()
                callback(false, "添加悬浮窗到窗口失败: " + (errorMsg ?: "未知错误"))
                return
            }

            // 添加触摸监听（可拖动和点击）- 在主线程执行
            try {
                // Copied into locals because Kotlin cannot smart-cast mutable companion
                // properties, so the null check must hold for the constructor arguments.
                val wm = FloatingWindowController.windowManager
                val lp = FloatingWindowController.layoutParams
                val container = FloatingWindowController.floatingContainer
                if (wm != null && lp != null && container != null) {
                    // The listener moves the container's window but is attached to the PlayerView,
                    // so a drag moves the whole overlay, close button included, while taps on the
                    // button go to its own click listener.
                    val touchListener = FloatingTouchListener(
                        windowManager = wm,
                        layoutParams = lp,
                        floatingView = container,
                        screenWidth = screenWidth,
                        screenHeight = screenHeight,
                        clickCallback = {
                            // 触发浮窗区域点击事件，让前台自行显示遮罩层
                            FloatingWindowController.controller?.triggerEvent("floatingclick", UTSJSONObject())
                        }
                    )
                    FloatingWindowController.floatingView!!.setOnTouchListener(touchListener)
                }
            } catch (e: Exception) {
                // 追加触摸监听失败，但不影响浮窗显示
                // 尽管触摸监听失败，但浮窗已经显示，继续执行
            }

            // 最后调用 callback（成功）
            try {
                callback(true, "悬浮窗创建成功")
            } catch (callbackError: Exception) {
                val errorMsg = callbackError.message
                FloatingWindowController.isShowing = false
                FloatingWindowController.clearWindowRefs()
                callback(false, "添加悬浮窗到窗口失败: " + (errorMsg ?: "未知错误"))
            }
        } catch (error: Exception) {
            // 清理可能已创建的资源
            val errorMsg = error.message
            FloatingWindowController.isShowing = false
            FloatingWindowController.clearWindowRefs()

            callback(false, "创建悬浮窗过程出错: " + (errorMsg ?: "未知错误"))
        }
    }
    
    // 将resizeMode应用到浮窗视图
    public fun applyResizeModeToFloatingView(resizeMode: Int) {
        // Has no effect when no floating view exists; a new window gets its mode from
        // videoController.applyResizeModeToView instead.
        if (floatingView != null) {
            try {
                FloatingWindowController.floatingView!!.setResizeMode(resizeMode)

                // Re-measures and redraws so the new resize mode takes effect at once rather than
                // at the next layout pass.
                FloatingWindowController.floatingView!!.requestLayout()
                FloatingWindowController.floatingView!!.invalidate()
            } catch (e: Exception) {
            }
        }
    }
    
    // 显示浮窗
    public fun showFloatingWindow() {
        // Runs inline and does nothing unless a container is held and isShowing is false;
        // hideFloatingWindowInternal clears the container, so a hidden window is not kept for
        // re-showing.
        if (FloatingWindowController.floatingContainer != null && !FloatingWindowController.isShowing) {
            try {
                FloatingWindowController.windowManager!!.addView(
                    FloatingWindowController.floatingContainer,
                    FloatingWindowController.layoutParams
                )
                FloatingWindowController.isShowing = true
            } catch (e: Exception) {
                // 显示失败，静默处理
            }
        }
    }
    
    // 隐藏浮窗
    public fun hideFloatingWindow() {
        runOnMain(HideFloatingWindowRunnable())
    }

    /**
     * Order matters: the flag drops first, the player is rebound to originalView, the window is
     * removed, and only then is the player detached from the floating view and references cleared.
     */
    public fun hideFloatingWindowInternal() {
        // 先检查是否已隐藏
        if (!FloatingWindowController.isShowing && FloatingWindowController.floatingContainer == null) {
            return // 已经隐藏，无需再次隐藏
        }

        FloatingWindowController.isShowing = false

        var shouldDispose = false

        // 如果 originalView 是 null（说明 originalView 可能已被清理），则标记需要清理播放器和控制器
        if (FloatingWindowController.originalView == null) {
            shouldDispose = true
        }

        // 保存控制器和播放器引用，确保不会被意外清空
        val currentController = FloatingWindowController.controller
        // Read before clearWindowRefs nulls floatingView, since the player is still needed for
        // rebinding.
        val floatingPlayer = FloatingWindowController.floatingView?.player

        // 移除触摸监听
        if (FloatingWindowController.floatingView != null) {
            try {
                FloatingWindowController.floatingView!!.setOnTouchListener(null)
            } catch (e: Exception) {
            }
        }

        // 在分离floatingView之前，先确保原始视图有播放器
        // 这样退出画中画时画面可以平滑切回
        if (floatingPlayer != null && FloatingWindowController.originalView != null) {
            try {
                // 检查原始视图是否没有播放器，如果没有则重新绑定
                val originalPlayer = FloatingWindowController.originalView!!.player
                // Rebinds only when originalView is empty, so a player already set there is left
                // alone.
                if (originalPlayer == null) {
                    FloatingWindowController.originalView!!.player = floatingPlayer
                }
            } catch (e: Exception) {
                // 忽略错误
            }
        }

        if (FloatingWindowController.windowManager != null && FloatingWindowController.floatingContainer != null) {
            try {
                // A view added through WindowManager has a non-null parent only while attached, so
                // removeView is skipped for a container that is not in the window.
                if (FloatingWindowController.floatingContainer!!.getParent() != null) {
                    FloatingWindowController.windowManager!!.removeView(FloatingWindowController.floatingContainer)
                }
            } catch (e: Exception) {
            }
        }

        // 分离播放器（从浮窗的floatingView分离）
        if (FloatingWindowController.floatingView != null) {
            try {
                FloatingWindowController.floatingView!!.setPlayer(null)
            } catch (e: Exception) {
            }
        }

        // 清理引用
        FloatingWindowController.clearWindowRefs()
        // 只有在真正销毁时才销毁 controller，而不是仅仅隐藏浮窗
        // 这样可以保证画中画切换过程中，视频源和播放状态不被销毁
        if (shouldDispose && currentController != null) {
            try {
                // 销毁控制器
                currentController.dispose()
            } catch (e: Exception) {
            }
            // 释放控制器引用
            FloatingWindowController.controller = null
        }
    }
    
    // 销毁浮窗
    public fun destroyFloatingWindow() {
        // The hide runs at once, so it still finds the window references that are cleared below.
        hideFloatingWindowInternal()
        
        // 销毁控制器
        if (FloatingWindowController.controller != null) {
            // No double dispose: when hideFloatingWindowInternal disposed the controller it also
            // set controller to null, so this check then finds null.
            try {
                FloatingWindowController.controller!!.dispose()
            } catch (e: Exception) {
            }
        }
        // Still needed because hideFloatingWindowInternal returns early when nothing is shown,
        // which can leave originalView or windowManager set.
        FloatingWindowController.clearWindowRefs()
        FloatingWindowController.controller = null
    }
    
    // 获取浮窗状态
    public fun isFloatingWindowShowing(): Boolean {
        // Reflects only the flag, which turns false as soon as a hide starts, before the window is
        // actually removed.
        return FloatingWindowController.isShowing
    }
}
}
