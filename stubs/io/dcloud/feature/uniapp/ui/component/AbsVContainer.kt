// Host stand-in: the runtime's parent container; its view group takes the component's view.
package io.dcloud.feature.uniapp.ui.component

import android.view.ViewGroup

open class AbsVContainer<T : ViewGroup>(private val hostView: T) {
    fun getHostView(): T = hostView
}
