// Stand-in for AdMob's com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK, not on
// Maven Central). No reward is ever given here, so this is a type only.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
