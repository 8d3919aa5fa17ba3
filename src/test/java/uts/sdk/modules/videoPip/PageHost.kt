package uts.sdk.modules.videoPip

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import android.widget.FrameLayout
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.DataOutputStream
import java.io.File
import java.time.Duration

/**
 * Does the runtime's part for a page holding one video component, with Robolectric as the Android
 * host: an Activity that UTSAndroid returns, a parent container, and the events the component emits.
 */
class PageHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val parent = FrameLayout(activity)
    val events = ArrayList<Pair<String, Any?>>()
    fun names() = events.map { it.first }
    var onEvent: (String, Any?) -> Unit = { _, _ -> }
    val instance = UniSDKInstance(activity) { event, data ->
        events.add(event to data)
        onEvent(event, data)
    }

    init {
        UTSAndroid.setUniActivity(activity)
        activity.setContentView(parent)
    }

    fun component(attrs: Map<String, Any?>): VideoPipComponent =
        VideoPipComponent(instance, AbsVContainer(parent), AbsComponentData(attrs))

    /** Lets the main looper and the player's thread run for the given time of the fake clock. */
    fun run(millis: Long) {
        val main = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            main.idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
            left -= 10
        }
        main.idle()
    }

    /** The floating window's container, while the window manager holds it. */
    fun overlay(): FrameLayout? {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<FrameLayout>().firstOrNull {
            (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }

    companion object {
        /** Writes a temporary mono 16-bit PCM WAV file holding a 440 Hz tone and gives its URI. */
        fun tone(seconds: Int): String {
            val file = File.createTempFile("tone", ".wav")
            val rate = 8000
            val samples = rate * seconds
            DataOutputStream(file.outputStream().buffered()).use { out ->
                fun int32(value: Int) = out.writeInt(Integer.reverseBytes(value))
                fun int16(value: Int) = out.writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())
                out.writeBytes("RIFF"); int32(36 + samples * 2); out.writeBytes("WAVEfmt ")
                int32(16); int16(1); int16(1); int32(rate); int32(rate * 2); int16(2); int16(16)
                out.writeBytes("data"); int32(samples * 2)
                for (i in 0 until samples) int16((Math.sin(i * 2 * Math.PI * 440 / rate) * 8000).toInt())
            }
            return file.toURI().toString()
        }
    }
}
