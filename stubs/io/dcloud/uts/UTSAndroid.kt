// Host stand-in: the app runtime that loads this plug-in is not served by any registry.
// The runtime knows its current page Activity; here the example or a test sets it.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    private var uniActivity: Activity? = null

    fun getUniActivity(): Activity? = uniActivity

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }
}
