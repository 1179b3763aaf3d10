package com.evrovel.sdk;

import org.json.JSONObject;

/**
 * Takes an already parsed responseJson, while ExternalMediationResponseParser takes raw text.
 * run() forwards every field unchanged.
 */
public final class ExternalMediationResponseTask implements Runnable
{
    public final String adRequestId;
    public final String auctionId;
    public final String adUnitId;
    public final double price;
    public final String currency;
    public final int adType;
    public final String source;
    public final String mediationName;
    public final String mediationProvider;
    public final JSONObject responseJson;

    public ExternalMediationResponseTask(String adRequestId, String auctionId, String adUnitId, double price, String currency, int adType, String source, String mediationName, String mediationProvider, JSONObject responseJson) {
        this.adRequestId = adRequestId;
        this.auctionId = auctionId;
        this.adUnitId = adUnitId;
        this.price = price;
        this.currency = currency;
        this.adType = adType;
        this.source = source;
        this.mediationName = mediationName;
        this.mediationProvider = mediationProvider;
        this.responseJson = responseJson;
    }

    @Override
    public final void run() {
        EvrovelPlugin.SendExternalMediationResponse(adRequestId, auctionId, adUnitId, price, currency, adType, source, mediationName, mediationProvider, responseJson);
    }
}
