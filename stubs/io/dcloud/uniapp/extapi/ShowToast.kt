// Host stand-in: the runtime's uni.showToast, shown as an Android toast on the current activity.
package io.dcloud.uniapp.extapi

import android.widget.Toast
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

fun showToast(options: ShowToastOptions) {
    val activity = UTSAndroid.getUniActivity() ?: return
    Toast.makeText(activity, options.title, Toast.LENGTH_SHORT).show()
}
