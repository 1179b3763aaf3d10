/*
 * Parses raw impression JSON on run() and hands it to EvrovelPlugin.SendImpression, along with the
 * click flag, mediator, ad unit and placement.
 */
package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImpressionParseTask implements Runnable
{
    public final String rawJson;
    public final boolean isClick;
    public final String mediatorName;
    public final String adUnit;
    public final String placement;

    public ImpressionParseTask(boolean isClick, String rawJson, String mediatorName, String adUnit, String placement) {
        this.rawJson = rawJson;
        this.isClick = isClick;
        this.mediatorName = mediatorName;
        this.adUnit = adUnit;
        this.placement = placement;
    }

    @Override
    public final void run() {
        // A null or malformed rawJson still sends the impression with a null JSON object; a parse
        // error is only logged.
        JSONObject json = null;
        if (rawJson != null) {
            try {
                json = new JSONObject(rawJson);
            }
            catch (JSONException e) {
                EvrovelPlugin.NLogW("Error parsing impression " + rawJson + ": " + e.getMessage());
            }
        }

        EvrovelPlugin.SendImpression(isClick, mediatorName, json, adUnit, placement);
    }
}
