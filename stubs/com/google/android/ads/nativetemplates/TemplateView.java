// Stand-in for TemplateView of Google's native-ad templates (com.google.android.ads.nativetemplates,
// a source module, not on Maven Central). A plain FrameLayout usable in a layout: it takes the
// style's background; as no native ad ever loads here, it never has an ad to show.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getMainBackgroundColor() != null) {
            setBackground(styles.getMainBackgroundColor());
        }
    }

    /**
     * Empty in this stub, unlike the real TemplateView, which fills its views from the ad.
     */
    public void setNativeAd(UnifiedNativeAd nativeAd) {
    }
}
