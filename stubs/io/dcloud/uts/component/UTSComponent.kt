// Host stand-in: the runtime's base of native components. It keeps watchers, sets properties
// through their @WXComponentProp setters and mounts and unmounts the component as the host does.
package io.dcloud.uts.component

import android.view.View
import android.view.ViewGroup
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

open class UTSComponent<T : View?>(
    val instance: UniSDKInstance,
    val parent: AbsVContainer<*>,
    val componentData: AbsComponentData<*>,
) {
    private val watchers = HashMap<String, MutableList<(Any?, Any?) -> Unit>>()
    private val values = HashMap<String, Any?>()
    var hostView: T? = null
        private set

    open fun `$init`() {}

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add { newValue, _ -> callback(newValue as V) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V, V) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add { newValue, oldValue -> callback(newValue as V, oldValue as V) }
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val oldValue = values.put(name, value)
        watchers[name]?.toList()?.forEach { it(value, oldValue) }
    }

    fun `$emit`(event: String, data: Any?) {
        instance.fireEvent(event, data)
    }

    open fun NVLoad(): T? = null
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}

    /** Sets one attribute through the setter whose @WXComponentProp name matches it. */
    fun updateProperty(name: String, value: Any?) {
        val setter = javaClass.methods.firstOrNull { it.getAnnotation(WXComponentProp::class.java)?.name == name }
            ?: throw IllegalArgumentException("no property $name")
        setter.invoke(this, value)
    }

    /** The host's mount: init, properties, NVLoad, the view into the parent, NVLoaded, NVLayouted. */
    fun mount() {
        `$init`()
        componentData.attrs.forEach { (name, value) -> updateProperty(name, value) }
        hostView = NVLoad()
        hostView?.let {
            parent.getHostView().addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        NVLoaded()
        NVLayouted()
    }

    /** The host's removal: NVBeforeUnload, the view out of the parent, NVUnloaded. */
    fun unmount() {
        NVBeforeUnload()
        hostView?.let { parent.getHostView().removeView(it) }
        hostView = null
        NVUnloaded()
    }
}
