/*
 * Works like ImpressionParseTask but takes JSON that is already parsed; run() passes every field
 * unchanged to EvrovelPlugin.SendImpression.
 */
package com.evrovel.sdk;

import org.json.JSONObject;

public final class ImpressionTask implements Runnable
{
    public final boolean isClick;
    public final String mediatorName;
    public final JSONObject impressionJson;
    public final String adUnit;
    public final String placement;

    /**
     * Unlike ImpressionParseTask, the mediator name comes before the JSON argument.
     */
    public ImpressionTask(boolean isClick, String mediatorName, JSONObject impressionJson, String adUnit, String placement) {
        this.isClick = isClick;
        this.mediatorName = mediatorName;
        this.impressionJson = impressionJson;
        this.adUnit = adUnit;
        this.placement = placement;
    }

    @Override
    public final void run() {
        EvrovelPlugin.SendImpression(isClick, mediatorName, impressionJson, adUnit, placement);
    }
}
