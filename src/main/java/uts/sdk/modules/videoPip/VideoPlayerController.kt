/*
 * Wraps a Media3 ExoPlayer and its PlayerView behind a callback-driven control API for on-demand
 * and live streams. createPlayerView must come first: it stores the Activity, callback and live
 * flag, builds the view, applies the fit mode, builds the player (live streams get a tighter
 * buffer) and prepares the progress task; most player operations then do nothing while player is
 * null. Player-touching calls go through runOnMain, which runs inline on the main thread and
 * otherwise posts to mainHandler. Events, progress ticks and the live buffer timeout share that
 * one handler. In live mode, seeking and looping are off, and checkLiveStall with the two
 * lastProgress fields re-prepares a frozen stream.
 */
package uts.sdk.modules.videoPip

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase

/**
 * 视频播放控制器
 * 负责管理 ExoPlayer 实例，提供播放控制能力（播放/暂停/seek/音量等）
 * 支持普通点播视频和直播流
 */
open class VideoPlayerController {

    /** ExoPlayer 实例 */
    private var player: ExoPlayer? = null
    /** 播放器视图（PlayerView，挂载到浮窗） */
    private var playerView: PlayerView? = null
    /** Android Context */
    private var context: Context? = null
    /** 事件回调 */
    private var eventCallback: ((String, UTSJSONObject) -> Unit)? = null
    /** 主线程 Handler */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 进度更新定时任务 */
    private var progressRunnable: ProgressUpdateRunnable? = null
    /** 是否为直播模式（直播不支持 seek） */
    private var isLive: Boolean = false
    /** 直播缓冲超时计时 */
    private var bufferTimeoutRunnable: BufferTimeoutRunnable? = null
    /** 视频 resize 模式（ExoPlayer 常量） */
    private var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT
    /** 最近一次进度位置（毫秒） */
    private var lastProgressPosition: Long = -1
    /** 最近一次进度更新时间戳（毫秒） */
    private var lastProgressUpdateTs: Long = 0

    /**
     * 创建 PlayerView（播放器视图）及播放器实例
     */
    fun createPlayerView(
        autoplay: Boolean,
        muted: Boolean,
        loop: Boolean,
        controls: Boolean,
        isLive: Boolean,
        objectFit: String,
        callback: (String, UTSJSONObject) -> Unit
    ): PlayerView {
        // 检查 Activity 是否可用
        val activity = UTSAndroid.getUniActivity()
            ?: throw Exception("Activity is null")

        // The Activity doubles as the Context that createPlayer needs non-null; dispose clears it
        // again.
        this.context = activity
        this.eventCallback = callback
        this.isLive = isLive

        // 创建 PlayerView，后续再绑定 player
        playerView = PlayerView(context!!).apply {
            this.useController = controls
        }

        // Runs before createPlayer so resizeMode is already stored when createPlayer applies it to
        // the new view.
        setObjectFit(objectFit)
        // 创建播放器实例
        createPlayer(autoplay, muted, loop)
        // 初始化进度更新任务
        progressRunnable = ProgressUpdateRunnable(this)
        // On a reused controller this drops a live timeout left pending from the previous player.
        cancelBufferTimeout()

        // Non-null here because it was assigned above; the caller mounts this view.
        return playerView!!
    }

    /**
     * 加载视频源
     * @param url 视频地址
     * @param initialTime 起始播放时间（秒），仅对非直播有效
     */
    fun loadVideo(url: String, initialTime: Number) {
        // These checks run on the caller's thread; they are repeated inside the block because a
        // posted action may run after dispose has cleared player.
        if (player == null) return
        if (url.isEmpty()) return
        runOnMain {
            try {
                val currentPlayer = player ?: return@runOnMain
                if (url.isEmpty()) return@runOnMain
                // 取消上一次的缓冲超时任务
                cancelBufferTimeout()
                // 重置卡死检测状态
                resetStallCheck()
                // The item carries only the URI; setMediaItem replaces any previous item and
                // prepare starts loading it.
                val mediaItem = MediaItem.Builder()
                    .setUri(url)
                    .build()
                currentPlayer.setMediaItem(mediaItem)
                currentPlayer.prepare()
                // 非直播且 initialTime > 0 时，跳转到指定时间
                if (!isLive && initialTime > 0) {
                    // Seconds to milliseconds: initialTime 12.5 becomes 12500 ms, and toLong drops
                    // any fraction of a millisecond. The seek is issued after prepare.
                    val initialPositionMs = initialTime.times(1000).toLong()
                    currentPlayer.seekTo(initialPositionMs)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 播放
     */
    fun play() {
        if (player == null) return
        runOnMain {
            // Playback starts once enough media is buffered; with no player the ?. call does
            // nothing.
            player?.playWhenReady = true
        }
    }

    /**
     * 暂停
     */
    fun pause() {
        runOnMain {
            player?.playWhenReady = false
        }
    }

    /**
     * 跳转到指定时间
     * @param position 目标时间（秒）
     */
    fun seek(position: Number) {
        if (player == null) return
        if (isLive) return
        // The conversion happens on the caller's thread: position 3 becomes 3000 ms.
        val positionMs = position.times(1000)
        runOnMain {
            if (isLive) return@runOnMain
            player?.seekTo(positionMs.toLong())
        }
    }

    /**
     * 停止播放
     */
    fun stop() {
        runOnMain {
            player?.stop()
        }
    }

    /**
     * 销毁播放器，释放所有资源
     */
    fun dispose() {
        // Progress updates stop before release so a queued tick does not read a released player;
        // nulling the fields makes later calls return early, and cancelBufferTimeout still works
        // because it only needs the handler.
        runOnMain {
            // 停止进度更新
            stopProgressUpdate()
            // 释放播放器
            player?.release()
            player = null
            playerView = null
            context = null
            eventCallback = null
            progressRunnable = null
            cancelBufferTimeout()
        }
    }

    /**
     * 获取当前播放时间（秒）
     */
    fun getCurrentTime(): Number {
        val currentPlayer = player ?: return 0
        // Read directly, not through runOnMain: 90500 ms is returned as 90.5 seconds.
        return currentPlayer.currentPosition / 1000.0
    }

    /**
     * 获取视频总时长（秒）
     */
    fun getDuration(): Number {
        val currentPlayer = player ?: return 0
        // While the duration is unknown, ExoPlayer reports C.TIME_UNSET, and this returns 0.
        if (currentPlayer.duration == C.TIME_UNSET) return 0
        // 125000 ms is returned as 125.0 seconds.
        return currentPlayer.duration / 1000.0
    }

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    /**
     * 设置音量
     * @param volume 音量值，范围 0~1
     */
    fun setVolume(volume: Number) {
        runOnMain {
            // The value is passed on as a Float as given; 0 gives the same silence as the muted
            // option in createPlayer.
            player?.volume = volume.toFloat()
        }
    }

    /**
     * 设置循环播放（直播不循环）
     */
    fun setLoop(loop: Boolean) {
        runOnMain {
            // Same rule as createPlayer: a live stream never repeats, whatever loop is.
            player?.repeatMode = if (loop && !isLive) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    }

    /**
     * 设置显示填充模式
     * contain: 原始比例显示（RESIZE_MODE_FIT）
     * 或 fill: 拉伸填满视图（RESIZE_MODE_FILL）
     * 或 cover / fillcrop: 裁剪填满的 resize 模式（RESIZE_MODE_ZOOM）
     */
    fun setObjectFit(objectFit: String) {
        // Stored synchronously, so the value is current even if the posted block below runs later.
        resizeMode = resolveResizeMode(objectFit)
        runOnMain {
            // 立即应用到两个视图，确保切换生效
            applyResizeModeToView(playerView)
            // The same mode is pushed to the floating window's view so both views stay in step.
            FloatingWindowController.applyResizeModeToFloatingView(resizeMode)
        }
    }

    /**
     * 将当前 resizeMode 应用到指定 PlayerView
     */
    fun applyResizeModeToView(view: PlayerView?) {
        if (view == null) return
        try {
            // requestLayout and invalidate make the view re-measure and redraw so the new mode
            // shows at once.
            view.resizeMode = resizeMode
            view.requestLayout()
            view.invalidate()
        } catch (e: Exception) {
        }
    }

    /**
     * 显示或隐藏内置控制条
     * 控制条包含播放/暂停按钮、进度条、时间显示等
     */
    fun setUseController(useController: Boolean) {
        runOnMain {
            playerView?.useController = useController
        }
    }

    /**
     * 获取 ExoPlayer 实例（供内部使用）
     */
    fun getPlayer(): ExoPlayer? {
        return player
    }

    /**
     * 获取 PlayerView（供内部使用）
     */
    fun getPlayerView(): PlayerView? {
        return playerView
    }

    /**
     * 获取主线程 Handler（供内部使用）
     */
    fun getHandler(): Handler {
        // The same handler carries events, progress ticks and timeouts, so removeCallbacks on it
        // cancels those posts.
        return mainHandler
    }

    /**
     * 触发 JS 事件（供内部使用）
     */
    fun triggerEvent(event: String, data: UTSJSONObject) {
        // Always posted, even from the main thread, so the callback runs asynchronously; after
        // dispose the callback is null and events are dropped.
        eventCallback?.let { callback ->
            val runnable = EventTriggerRunnable(callback, event, data)
            mainHandler.post(runnable)
        }
    }

    /**
     * 开始进度更新定时任务
     */
    fun startProgressUpdate() {
        // Removing first keeps at most one copy of the progress runnable queued.
        stopProgressUpdate()
        progressRunnable?.let { runnable ->
            mainHandler.post(runnable)
        }
        // After a restart the first stall check only records a baseline.
        resetStallCheck()
    }

    /**
     * 停止进度更新定时任务
     */
    fun stopProgressUpdate() {
        // removeCallbacks drops every pending post of this runnable.
        progressRunnable?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
        }
    }

    /**
     * 启动直播缓冲超时保护
     * 15 秒后执行超时任务
     */
    fun scheduleBufferTimeout() {
        // Only live streams get a buffer timeout; calls in on-demand mode are ignored.
        if (!isLive) return
        // 先取消已有的超时任务
        cancelBufferTimeout()
        // A fresh runnable each time; the previous one was cancelled just above, so at most one
        // timeout is pending, firing after 15000 ms.
        bufferTimeoutRunnable = BufferTimeoutRunnable(this)
        mainHandler.postDelayed(bufferTimeoutRunnable!!, 15000)
    }

    /**
     * 取消直播缓冲超时保护
     */
    fun cancelBufferTimeout() {
        bufferTimeoutRunnable?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
            // Cleared so a second cancel does nothing.
            bufferTimeoutRunnable = null
        }
    }

    /**
     * 重新加载当前直播流
     * 仅限直播模式，重新准备并继续播放
     */
    fun retryCurrentStream() {
        // The timeout is cancelled even when the checks below return early.
        cancelBufferTimeout()
        if (player == null) return
        if (!isLive) return
        try {
            // Reset before re-preparing so stall detection starts from a fresh baseline.
            resetStallCheck()
            // 重新准备当前媒体项
            player?.prepare()
            // 标记为继续播放
            player?.playWhenReady = true
        } catch (e: Exception) {
        }
    }

    /**
     * 直播卡死检测
     * 只有同时满足「播放位置推进极小」且「距上次检测时间过长」才判定为卡死。
     * @param currentPositionMs 当前播放位置（毫秒）
     */
    fun checkLiveStall(currentPositionMs: Long) {
        if (!isLive) return
        if (player == null) return
        val nowMs = System.currentTimeMillis()

        // -1 means no baseline, so the first call after a reset only records position and time.
        // Example: previous 40000 ms, now 40300 ms, 13000 ms later: delta 300 < 500 and 13000 >
        // 12000, so the stream reconnects. Both fields are overwritten on every call, so the 12 s
        // test measures the gap since the previous call.
        if (lastProgressPosition >= 0) {
            val delta = currentPositionMs - lastProgressPosition
            // 「推进极小」：与上次相比不足 500 毫秒
            val isNearFrozen = delta < 500
            // 「很久没有检测」：距上次记录超过 12 秒
            val isLongFrozen = (nowMs - lastProgressUpdateTs) > 12_000
            if (isNearFrozen && isLongFrozen) {
                // 直接触发重连：跳到默认位置并重新准备
                try {
                    // For a live window the default position is the live edge; the stream is then
                    // re-prepared and resumed.
                    player?.seekToDefaultPosition()
                    player?.prepare()
                    player?.playWhenReady = true
                    resetStallCheck()
                } catch (e: Exception) {
                }
            }
        }

        // Runs after a reconnect too, so the new baseline is the current position and time rather
        // than the reset values.
        lastProgressPosition = currentPositionMs
        lastProgressUpdateTs = nowMs
    }

    /** 在主线程执行操作（内部使用） */
    private fun runOnMain(action: () -> Unit) {
        // The current thread is on the main thread exactly when its Looper is the main Looper.
        val isMain = Looper.myLooper() == Looper.getMainLooper()
        if (isMain) {
            action()
            return
        }
        // Off the main thread the action runs later, in posting order with other work on
        // mainHandler.
        mainHandler.post(MainThreadRunnable(action))
    }

    /** 创建 ExoPlayer 实例 */
    private fun createPlayer(autoplay: Boolean, muted: Boolean, loop: Boolean) {
        // Needs the context set by createPlayerView.
        if (context == null) return
        cancelBufferTimeout()
        // HTTP loads get 30 s connect and read timeouts and may follow redirects between http and
        // https; wrapping this in DefaultDataSource.Factory lets non-HTTP URIs load as well.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("AoenVideoPlayer/1.0")
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)
            .setAllowCrossProtocolRedirects(true)
        val mediaSourceFactory = DefaultMediaSourceFactory(context!!)
            .setDataSourceFactory(
                DefaultDataSource.Factory(context!!, dataSourceFactory)
            )
        val playerBuilder = ExoPlayer.Builder(context!!)
            .setMediaSourceFactory(mediaSourceFactory)
        if (isLive) {
            // Live streams buffer between 3 and 10 s, start after 1.5 s and resume after a
            // rebuffer at 3 s; on-demand playback keeps the default load control.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    3000,   // 最小缓冲
                    10000,  // 最大缓冲
                    1500,   // 起播所需缓冲
                    3000    // 重新缓冲后起播所需缓冲
                )
                .build()
            playerBuilder.setLoadControl(loadControl)
        }
        player = playerBuilder.build()
        // playerView!! relies on createPlayerView having built the view first.
        playerView!!.player = player
        applyResizeModeToView(playerView)
        if (muted) {
            // Muting is volume 0, which setVolume can later raise again.
            player!!.volume = 0f
        }
        if (loop && !isLive) {
            // 直播不循环
            player!!.repeatMode = Player.REPEAT_MODE_ALL
        }
        // Set before any media exists; it takes effect once loadVideo prepares an item.
        player!!.playWhenReady = autoplay
        // 添加播放器监听器
        addPlayerListener()
    }

    /** 添加播放器状态监听（使用独立监听器类） */
    private fun addPlayerListener() {
        if (player == null) return
        // Only createPlayer calls this, so each player gets one listener object.
        val listener = PlayerListenerImpl(this)
        player!!.addListener(listener)
    }

    /**
     * 重置卡死检测内部记录
     */
    private fun resetStallCheck() {
        // -1 marks "no baseline" for checkLiveStall.
        lastProgressPosition = -1
        lastProgressUpdateTs = 0
    }

    /** 将 objectFit 字符串映射为 RESIZE_MODE_* */
    private fun resolveResizeMode(objectFit: String): Int {
        // Trimmed and lower-cased, so " Cover " maps to ZOOM; "contain", empty and unknown values
        // all fall back to FIT.
        return when (objectFit.trim().toLowerCase()) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "cover", "fillcrop" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}
