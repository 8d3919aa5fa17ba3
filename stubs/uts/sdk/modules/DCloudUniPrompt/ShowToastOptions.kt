// Host stand-in: the runtime's options of uni.showToast.
package uts.sdk.modules.DCloudUniPrompt

open class ShowToastOptions(var title: String, var icon: String? = null)
