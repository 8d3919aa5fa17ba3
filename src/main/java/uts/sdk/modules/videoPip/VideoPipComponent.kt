/*
 * A uni-app native component shows a media3 PlayerView and relays data between the page and a
 * VideoPlayerController. Page properties arrive through the componentSet setters, which store them
 * in fields and dispatch them to the watchers registered in $init. Those watchers act only once
 * NVLoad has created the controller. Before that, NVLoad itself reads the stored fields to build
 * the view and load src. Player events come back through handlePlayerEvent, which updates state
 * and re-emits page events. Picture-in-picture runs through FloatingWindowController, and
 * componentUnloaded together with isInPip decides whether unloading frees the controller at once
 * or later, when the floating window is left.
 */
package uts.sdk.modules.videoPip

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent

import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

open class VideoPipComponent : UTSComponent<PlayerView?> {
    /**
     * Set true in NVBeforeUnload and reset in NVLoad. Both ways of leaving picture-in-picture read
     * it to decide whether the controller must be released then.
     */
    var componentUnloaded: Boolean = false

    var src: String = ""
    var isPlaying:Boolean = false
    var autoplay:Boolean = false
    var loop:Boolean = false
    var muted:Boolean = false
    /**
     * Passed to every loadVideo call, so a src change or a loop reload also starts at this
     * position, not at zero.
     */
    var initialTime:Number = 0
    /**
     * Set true only when the floating window is created successfully. Cleared by
     * exitPictureInPicture and by the player's "leavepictureinpicture" event.
     */
    var isInPip:Boolean = false
    var isLive:Boolean = true
    var controls:Boolean = true
    var objectFit:String = "cover"
    var customStyle:String = ""
    /**
     * Written from the "ready" player event after conversion to Int. currentTime is never written
     * in this class.
     */
    var duration:Number = 0
    var currentTime:Number = 0
    /**
     * Null before NVLoad and after releaseController. Every caller checks it first, so calls made
     * in those periods are ignored without error.
     */
    var controller: VideoPlayerController? = null
    var playerView: PlayerView? = null

    constructor(
        instance: UniSDKInstance,
        parent: AbsVContainer<*>,
        componentData: AbsComponentData<*>,
    ) : super(instance, parent, componentData) {
    }

    override fun `$init`() {
        this.`$watch`("src", fun(newValue: String, _oldValue: String){
            // Empty strings are ignored, so clearing src leaves the current video loaded.
            if (newValue.isNotEmpty() && this.controller != null) {
                this.loadVideo(newValue)
            }
        })

        this.`$watch`("muted", fun(newValue: Boolean){
            if (this.controller != null) {
                // Muted true maps to volume 0 and false maps to 1.
                this.controller?.setVolume(if(!newValue) 1 else 0)
            }
        })

        // 监听循环模式变化
        this.`$watch`("loop", fun(newValue: Boolean) {
            if (this.controller != null) {
                // Besides setting the loop flag, the current src is reloaded, which restarts
                // playback from initialTime rather than keeping the current position.
                this.controller?.setLoop(newValue)
                // 重新加载视频以应用循环设置
                if (this.src.isNotEmpty()) {
                    this.loadVideo(this.src)
                }
            }
        })

        // 监听控制条显示状态变化
        this.`$watch`("controls", fun(newValue: Boolean) {

            if (this.controller != null) {
                // 通过播放器控制器更新控制条显示状态
                this.controller?.setUseController(newValue)
            }
        })

        // 监听自动播放变化
        this.`$watch`("autoplay", fun(newValue: Boolean) {
            if (this.controller != null) {
                // After load, toggling autoplay acts as an immediate play or pause.
                if (newValue) {
                    this.controller?.play()
                } else {
                    this.controller?.pause()
                }
            }
        })

        // 监听视频填充模式变化
        this.`$watch`("objectFit", fun(newValue: String) {
            if (this.controller != null) {
                this.controller?.setObjectFit(newValue)
            }
        })
    }

    // 属性定义
    @WXComponentProp(name = "src")
    public fun componentSetSrc(value: String) {
        this.src = value
        // The field is assigned before the dispatch. Before NVLoad the watcher finds no
        // controller, and the value takes effect only when NVLoad reads the field.
        `$componentWatchDispatch`("src", value)
    }

    @WXComponentProp(name = "isLive")
    public fun componentSetIsLive(value: Boolean) {
        this.isLive = value
        // No watcher is registered for isLive, so a change after NVLoad is only stored; the value
        // is read once, in NVLoad.
        `$componentWatchDispatch`("isLive", value)
    }

    @WXComponentProp(name = "autoplay")
    public fun componentSetAutoplay(value: Boolean) {
        this.autoplay = value
        `$componentWatchDispatch`("autoplay", value)
    }

    @WXComponentProp(name = "loop")
    public fun componentSetLoop(value: Boolean) {
        this.loop = value
        `$componentWatchDispatch`("loop", value)
    }

    @WXComponentProp(name = "muted")
    public fun componentSetMuted(value: Boolean) {
        this.muted = value
        `$componentWatchDispatch`("muted", value)
    }

    @WXComponentProp(name = "initialTime")
    public fun componentSetInitialTime(value: Number) {
        this.initialTime = value
        // No watcher exists for initialTime; a new value applies to the next loadVideo call.
        `$componentWatchDispatch`("initialTime", value)
    }

    @WXComponentProp(name = "controls")
    public fun componentSetControls(value: Boolean) {
        this.controls = value
        `$componentWatchDispatch`("controls", value)
    }

    @WXComponentProp(name = "objectFit")
    public fun componentSetObjectFit(value: String) {
        this.objectFit = value
        `$componentWatchDispatch`("objectFit", value)
    }

    @WXComponentProp(name = "customStyle")
    public fun componentSetCustomStyle(value: String) {
        this.customStyle = value
        // No watcher exists for customStyle, and the stored value is not read anywhere else in
        // this class.
        `$componentWatchDispatch`("customStyle", value)
    }

    override fun NVLoad(): PlayerView? {
        // 初始化视频播放控制器
        this.controller = VideoPlayerController()
        // Reset so a component loaded again after an unload is not treated as unloaded by the
        // picture-in-picture exit paths.
        this.componentUnloaded = false

        // 创建原生 PlayerView
        this.playerView = this.controller!!.createPlayerView(
            autoplay = this.autoplay,
            muted = this.muted,
            loop = this.loop,
            controls = this.controls,
            isLive = this.isLive,
            objectFit = this.objectFit
            ) { event: String, data: UTSJSONObject ->
            this.handlePlayerEvent(event, data)
        }
        // objectFit is applied again after createPlayerView, and once more in NVLoaded and
        // NVLayouted, so the mode is set at each of these stages.
        this.controller!!.setObjectFit(this.objectFit)

        // 加载初始视频
        if (this.src.length > 0) {
            // Loading happens only when src is non-empty. initialTime gives the start position.
            this.controller?.loadVideo(this.src, this.initialTime)
        }

        return this.playerView
    }

    /** 应用父容器的宽高 */
    @JSMethod(uiThread = false)
    fun applyParentLayout() {
        // Returns early when the view has not been created yet or was dropped by NVBeforeUnload
        // during picture-in-picture.
        val playView = this.playerView ?: return
        val params = playView.layoutParams ?: return

        // 检查是否已经设置过宽高，避免重复设置导致不必要的刷新
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT || params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            playView.layoutParams = params
            playView.requestLayout()
        }
    }

    override fun NVLoaded() {
        // 将控制器的状态更新到播放器视图

    if (this.controller != null) {
        controller!!.setObjectFit(this.objectFit)
    }
    // 应用父布局，确保初次加载时宽高正确
    applyParentLayout()

    }

    override fun NVLayouted() {
        if (this.controller != null) {
            controller!!.setObjectFit(this.objectFit)
        }
        // 在布局更新后再次应用父布局
        applyParentLayout()
    }

    @JSMethod(uiThread = false)
    fun releaseController() {
        if (this.controller != null) {
            // The reference is cleared after dispose, so a second release, and any later call,
            // finds no controller and does nothing.
            this.controller?.dispose()
            this.controller = null
        }
    }

    override fun NVUnloaded() {
    }

    /**
     * Marks the component as gone before deciding what to free. While a picture-in-picture or
     * floating window is showing, the controller is kept alive so that window keeps playing. Only
     * the view reference is dropped, and the release is left to exitPictureInPicture or to the
     * window's close button.
     */
    override fun NVBeforeUnload() {
        this.componentUnloaded = true

        // 如果正在画中画或悬浮窗显示中，不释放资源
        if (this.isInPip || FloatingWindowController.isFloatingWindowShowing()) {
            // The controller stays alive for the floating window. Later calls to applyParentLayout
            // then return early because the view reference is gone.
            this.playerView = null
            return
        }

        // Not in picture-in-picture, so resources are freed straight away.
        this.releaseController()
    }

    // 视频加载方法
    @JSMethod(uiThread = false)
    fun loadVideo(url: String) {
        if (this.controller != null && url.length > 0) {
            this.controller?.loadVideo(url, this.initialTime)
        }
    }

    // 播放视频方法
    @JSMethod(uiThread = false)
    fun play() {
        if (this.controller != null) {
            this.controller?.play()
        }
    }

    // 暂停视频方法
    @JSMethod(uiThread = false)
    fun pause() {
        if (this.controller != null) {
            this.controller?.pause()
        }
    }

    // 跳转到指定时间点
    @JSMethod(uiThread = false)
    fun seek(position: Number) {
        if (this.controller != null) {
            this.controller?.seek(position)
        }
    }

    // 停止播放
    @JSMethod(uiThread = false)
    fun stop() {
        if (this.controller != null) {
            this.controller?.stop()
        }
    }

    // 检查悬浮窗权限
    @JSMethod(uiThread = false)
    fun checkFloatingPermission() : Boolean {
        return FloatingWindowController.checkPermission()
    }

    // 获取画中画状态
    @JSMethod(uiThread = false)
    fun isPictureInPicture() : Boolean {
        // Also true when a floating window is showing that this component did not open itself,
        // because the FloatingWindowController check is independent of isInPip.
        return this.isInPip || FloatingWindowController.isFloatingWindowShowing()
    }

    // 请求悬浮窗权限
    @JSMethod(uiThread = false)
    fun requestFloatingPermission() {
        // The permission result is ignored here. Callers check it again with
        // checkFloatingPermission.
        FloatingWindowController.requestPermission({ _ ->
        })
    }

    // 请求画中画，无权限时先请求悬浮窗权限
    @JSMethod(uiThread = false)
    fun requestPictureInPicture() {
        if (!FloatingWindowController.checkPermission()) {
            // Without permission, a request is made and the window is created only if it is
            // granted. The return below prevents creation before the grant arrives.
            FloatingWindowController.requestPermission({isSuccess ->
                if (isSuccess) {
                    this.createFloatingWindow()
                }
            })
            return
        }
        this.createFloatingWindow()
    }

    // 创建悬浮窗
    @JSMethod(uiThread = false)
    fun createFloatingWindow() {
        // Each failed precondition shows a toast and returns without emitting an error event.
        if (this.controller == null) {
            showToast(ShowToastOptions(
                title = "播放器未初始化",
                icon = "none"
            ))
            return
        }
        if (this.controller?.getPlayer() == null) {
            showToast(ShowToastOptions(
                title = "播放器实例不存在",
                icon = "none"
            ))
            return
        }

        // On success, isInPip is set and "enterpictureinpicture" is emitted. On failure, "error"
        // carries the errMsg from FloatingWindowController.
        FloatingWindowController.createFloatingWindow(controller!!,{isSuccess, errorMsg ->
            if (isSuccess) {
                this.isInPip = true
                `$emit`("enterpictureinpicture",_uO())
            } else {
                `$emit`("error",_uO("errMsg" to errorMsg))
            }
        })
    }

    // 退出画中画
    @JSMethod(uiThread = false)
    fun exitPictureInPicture() {
        // 如果悬浮窗不显示，直接返回
        if (!FloatingWindowController.isFloatingWindowShowing()) return

        // 隐藏悬浮窗
        FloatingWindowController.hideFloatingWindow()

        // 延迟 200ms 后执行后续操作
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main thread 200 ms after the window is hidden. The state reset, the
            // leave event and any release all wait for that delay.
            this.isInPip = false

            if (this.controller != null) {
                val player: ExoPlayer? = this.controller!!.getPlayer()
                val playerView = this.controller!!.getPlayerView()
                if (player != null && playerView != null) {
                    playerView.player
                }
            }

            // 触发主组件的 leavepictureinpicture 事件
            `$emit`("leavepictureinpicture",_uO())

            // 如果组件已卸载，释放资源
            if (this.componentUnloaded) {
                // Completes the release that NVBeforeUnload skipped while the window was showing.
                this.releaseController()
            }
        }, 200)
    }

    // 原生事件处理方法：当播放器发生事件时触发
    @JSMethod(uiThread = false)
    fun handlePlayerEvent(event: String, data: UTSJSONObject) {

        when (event) {
            "ready" -> {
                // If "duration" is missing, the method returns without changing duration. The
                // "ready" event is never emitted to the page.
                this.duration = data.getNumber("duration")?.toInt() ?: return

            }
            "play" ->{
                this.isPlaying = true
                `$emit`("play",_uO())
            }
            "pause" ->{
                this.isPlaying = false
                `$emit`("pause",_uO())
            }
            "waiting" -> {
               `$emit`("waiting",_uO())
            }
            "ended" ->{
                this.isPlaying = false
                `$emit`("ended",_uO())
            }
            "error" ->{
                // The player's errMsg is forwarded unchanged. The page receives the same "error"
                // event name as for failures when creating the floating window.
                `$emit`("error",_uO("errMsg" to data.getString("errMsg")))
            }
            "leavepictureinpicture" -> {
                // A second way out of picture-in-picture, started by the player. It clears the
                // same state and applies the same deferred release as exitPictureInPicture, but
                // without the delay.
                this.isInPip = false
                `$emit`("leavepictureinpicture",_uO())
                // 如果组件已卸载，释放资源
                if (this.componentUnloaded) {
                    this.releaseController()
                }
            }
            "floatingclick" -> {
                `$emit`("floatingclick",_uO())
            }
            else -> {}
        }
    }
}
