// Stand-in for AdMob's com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not on Maven
// Central). A request carries nothing here: no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
