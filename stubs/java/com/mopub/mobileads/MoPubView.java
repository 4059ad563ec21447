// Stand-in for the MoPub SDK's banner view (MoPub, an ad service, is not served here): a load
// fails without an ad unit id and succeeds otherwise, answering on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class MoPubView extends View {
    private String adUnitId;
    private BannerAdListener listener;
    private boolean destroyed;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Loads made before a listener is set are dropped, whereas MoPub's still load.
                if (destroyed || listener == null) {
                    return;
                }
                // Any id loads, whereas MoPub's can fail with no fill.
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                } else {
                    listener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
