// Stand-in for AdMob's com.google.android.gms.ads.formats.UnifiedNativeAd (Google Mobile Ads SDK,
// not on Maven Central). No native ad is ever loaded here, so this is a type only.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
