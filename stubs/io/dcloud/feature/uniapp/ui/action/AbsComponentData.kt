// Host stand-in: the runtime's description of a component element, holding its attributes.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>(val attrs: Map<String, T>)
