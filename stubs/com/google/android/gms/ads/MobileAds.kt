// Stand-in for Google Mobile Ads, which is not served here: no network and no ads. initialize
// calls its listener back at once; an AdView shows a plain grey banner once loadAd is called.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Gives Unit, not the real InitializationStatus.
     */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(Unit)
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) = setBackgroundColor(Color.GRAY)
}
