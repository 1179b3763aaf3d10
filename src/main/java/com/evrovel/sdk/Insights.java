package com.evrovel.sdk;

/**
 * The insights of one GetInsights request. floorPrice is the insight of the requested ad type,
 * which is also set under its own type.
 */
public class Insights
{
    public AdInsight floorPrice;
    public AdInsight banner;
    public AdInsight interstitial;
    public AdInsight rewarded;
}
