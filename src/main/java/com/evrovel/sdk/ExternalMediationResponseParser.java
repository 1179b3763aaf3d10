package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalMediationResponseParser implements Runnable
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
    public final String rawJson;

    /**
     * Parameter order differs from the field order (price comes before adUnitId, currency after
     * adType), so callers must follow this signature.
     */
    public ExternalMediationResponseParser(
            String rawJson,
            String adRequestId,
            String auctionId,
            double price,
            String adUnitId,
            int adType,
            String currency,
            String source,
            String mediationName,
            String mediationProvider
    ) {
        this.rawJson = rawJson;
        this.adRequestId = adRequestId;
        this.auctionId = auctionId;
        this.adUnitId = adUnitId;
        this.price = price;
        this.currency = currency;
        this.adType = adType;
        this.source = source;
        this.mediationName = mediationName;
        this.mediationProvider = mediationProvider;
    }

    @Override
    public final void run() {
        // A null or unparseable rawJson still forwards the response, with json left null; a parse
        // error is only logged.
        JSONObject json = null;
        if (rawJson != null) {
            try {
                json = new JSONObject(rawJson);
            }
            catch (JSONException e) {
                EvrovelPlugin.NLogW("Error parsing ExternalMediationResponse " + rawJson + ": " + e.getMessage());
            }
        }

        EvrovelPlugin.SendExternalMediationResponse(adRequestId, auctionId, adUnitId, price, currency, adType, source, mediationName, mediationProvider, json);
    }
}
