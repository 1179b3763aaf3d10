// Stand-in for the banner SDK's banner event handler (an ad service's SDK, not rebuilt): what a
// BannerView renders through; an ad server's handler holds the ad server's own banner.
package com.life360.ads.rendering.bidding.interfaces;

public interface BannerEventHandler {
}
