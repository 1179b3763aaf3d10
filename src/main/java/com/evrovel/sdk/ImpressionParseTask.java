package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImpressionParseTask implements Runnable
{
    public final String rawJson;
    public final boolean isValid;
    public final String adUnitId;
    public final String adType;
    public final String source;

    public ImpressionParseTask(boolean isValid, String rawJson, String adUnitId, String adType, String source) {
        this.rawJson = rawJson;
        this.isValid = isValid;
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.source = source;
    }

    @Override
    public final void run() {
        // A null rawJson, or one that fails to parse, still sends the impression with null json; a
        // parse error is logged with the raw text.
        JSONObject json = null;
        if (rawJson != null) {
            try {
                json = new JSONObject(rawJson);
            }
            catch (JSONException e) {
                EvrovelPlugin.NLogW("Error parsing impression " + rawJson + ": " + e.getMessage());
            }
        }

        EvrovelPlugin.SendImpression(isValid, adUnitId, json, adType, source);
    }
}
