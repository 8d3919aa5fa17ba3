package uts.sdk.modules.videoPip

import com.taobao.weex.annotation.JSMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

/**
 * The example start, not a test: mounts one VideoPipComponent as the runtime would, calls its
 * script methods in order and prints what it emits. Input comes from system properties:
 * the component's properties by name (src, autoplay, loop, muted, initialTime, isLive, controls,
 * objectFit), calls ("play;seek 2;pause;requestPictureInPicture;exitPictureInPicture") and
 * overlay (true when the user granted the overlay permission). Without src a 5 s WAV is written.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPipExample {
    private val booleans = listOf("autoplay", "loop", "muted", "isLive", "controls")

    @Test
    fun run() {
        ShadowSettings.setCanDrawOverlays(System.getProperty("overlay") == "true")
        val host = PageHost()
        host.onEvent = { event, data -> println("event: $event $data") }
        val attrs = LinkedHashMap<String, Any?>()
        attrs["src"] = System.getProperty("src")
            ?: PageHost.tone(5)
        for (name in booleans + listOf("initialTime", "objectFit")) {
            val value = System.getProperty(name) ?: continue
            attrs[name] = when (name) {
                in booleans -> value.toBoolean()
                "initialTime" -> value.toDouble()
                else -> value
            }
        }
        val component = host.component(attrs)
        component.mount()
        host.run(1000)
        for (call in (System.getProperty("calls") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = call.split(" ")
            val method = component.javaClass.methods.first {
                it.name == words[0] && it.isAnnotationPresent(JSMethod::class.java)
            }
            val args = method.parameterTypes.mapIndexed { i, type ->
                when (type) {
                    Boolean::class.javaPrimitiveType -> words[i + 1].toBoolean()
                    String::class.java -> words[i + 1]
                    else -> words[i + 1].toDouble()
                }
            }
            println("call: $call" + (method.invoke(component, *args.toTypedArray())?.let { " -> $it" } ?: ""))
            host.run(1000)
        }
        println("isPictureInPicture: ${component.isPictureInPicture()}")
        println("duration: ${component.controller?.getDuration()}")
        println("position: ${component.controller?.getCurrentTime()}")
        component.unmount()
        host.run(300)
    }
}
