// Host stand-in: the runtime's mark for methods that script may call.
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
