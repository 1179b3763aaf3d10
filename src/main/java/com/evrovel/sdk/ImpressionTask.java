package com.evrovel.sdk;

import org.json.JSONObject;

/**
 * Forwards a prebuilt impressionJson; ImpressionParseTask parses raw text first.
 */
public final class ImpressionTask implements Runnable
{
    public final boolean isValid;
    public final String adUnitId;
    public final JSONObject impressionJson;
    public final String adType;
    public final String source;

    public ImpressionTask(boolean isValid, String adUnitId, JSONObject impressionJson, String adType, String source) {
        this.isValid = isValid;
        this.adUnitId = adUnitId;
        this.impressionJson = impressionJson;
        this.adType = adType;
        this.source = source;
    }

    @Override
    public final void run() {
        EvrovelPlugin.SendImpression(isValid, adUnitId, impressionJson, adType, source);
    }
}
