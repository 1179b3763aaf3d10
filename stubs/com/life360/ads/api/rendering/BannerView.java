// Stand-in for the banner SDK's banner view (an ad service's SDK, not rebuilt): a plain view that
// holds the bid response it shows, the event handler it renders through, and one listener, which
// the SDK calls back on load, display, click, close and failure.
package com.life360.ads.api.rendering;

import android.content.Context;
import android.util.Size;
import android.widget.FrameLayout;

import com.life360.ads.api.rendering.listeners.Life360BannerViewListener;
import com.life360.ads.rendering.bidding.interfaces.BannerEventHandler;

import java.util.Set;

public class BannerView extends FrameLayout {
    private final BannerEventHandler eventHandler;
    private final BidResponse bidResponse;
    private Life360BannerViewListener BannerViewListener;

    public BannerView(Context context, BannerEventHandler eventHandler, BidResponse bidResponse) {
        super(context);
        this.eventHandler = eventHandler;
        this.bidResponse = bidResponse;
    }

    public BidResponse getBidResponse() {
        return bidResponse;
    }

    public void setBannerListener(Life360BannerViewListener listener) {
        this.BannerViewListener = listener;
    }

    /** The listener that the SDK calls back. */
    public Life360BannerViewListener getBannerListener() {
        return BannerViewListener;
    }

    /** The answer to a bid request: the ad unit it was made for. */
    public static class BidResponse {
        private final AdUnitConfiguration adUnitConfiguration;

        public BidResponse(AdUnitConfiguration adUnitConfiguration) {
            this.adUnitConfiguration = adUnitConfiguration;
        }

        public AdUnitConfiguration getAdUnitConfiguration() {
            return adUnitConfiguration;
        }
    }

    /** An ad unit: its config id and the banner sizes it asks for. */
    public static class AdUnitConfiguration {
        private final String configId;
        private final Set<Size> sizes;

        public AdUnitConfiguration(String configId, Set<Size> sizes) {
            this.configId = configId;
            this.sizes = sizes;
        }

        public String getConfigId() {
            return configId;
        }

        public Set<Size> getSizes() {
            return sizes;
        }
    }
}
