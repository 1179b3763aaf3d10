/*
 * Mutable per-ad-unit record of load status, auction, price and insight.
 */
package com.evrovel.sdk;

public final class AdState
{
    public int failedLoadCount;
    public boolean isLoaded;
    public long timestamp;
    public String auctionId;
    public AdInsight insight;
    public double price;
    public String adUnit;
}
