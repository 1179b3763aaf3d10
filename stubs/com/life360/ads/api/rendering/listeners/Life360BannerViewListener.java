// Stand-in for the banner SDK's banner listener (an ad service's SDK, not rebuilt): the callbacks
// that a BannerView makes.
package com.life360.ads.api.rendering.listeners;

import com.life360.ads.api.exceptions.AdException;
import com.life360.ads.api.rendering.BannerView;

public interface Life360BannerViewListener {
    void onAdLoaded(BannerView bannerView);

    void onLife360AdLoaded(BannerView bannerView);

    void onAdDisplayed(BannerView bannerView);

    void onAdFailed(BannerView bannerView, AdException exception);

    void onAdClicked(BannerView bannerView);

    void onAdClosed(BannerView bannerView);
}
