/*
 * Holds the state of one ad opportunity across its repeated requests. The constructor fixes its
 * type, session and packed id and starts requestCount at 1. reset() bumps requestCount and clears
 * the results of the last request, and parseInsight() fills in the floor price, recommended ad
 * unit, delay and context from a server reply.
 */
package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInsight
{
    public int id;
    public int type;
    int sessionId;
    public int opportunityId;
    long opportunityTimestamp;
    long auctionTimestamp;
    public int requestCount;
    String adUnitId;
    String source;
    String mediationName;
    double requestedFloorPrice;

    public double floorPrice;
    public String recommendedAdUnit;
    /**
     * -1 marks the unset state; reset() restores it.
     */
    int state = -1;
    public float delay;
    JSONObject insightContext;

    long auctionAge;
    long opportunityAge;

    public AdInsight(int type, int sessionId, int opportunityId) {
        this.type = type;

        this.sessionId = sessionId;
        // Packs sessionId and opportunityId: 3 and 42 give 30042. Ids stay distinct only while
        // opportunityId is below 10000.
        this.id = (sessionId * 10000) + opportunityId;
        this.opportunityId = opportunityId;

        requestCount = 1;
    }

    public void reset() {
        requestCount++;

        recommendedAdUnit = null;
        // reset() sets -1 here, while parseInsight falls back to 0.0 when floor_price is absent.
        floorPrice = -1.0;

        adUnitId = null;
        mediationName = null;

        state = -1;
    }

    public AdInsight parseInsight(JSONObject adRequestJson) throws JSONException {
        // A missing or non-numeric floor_price gives 0.0.
        floorPrice = adRequestJson.optDouble("floor_price", 0.0);

        if (adRequestJson.has("ad_unit")) {
            recommendedAdUnit = adRequestJson.getString("ad_unit");
        }
        else {
            recommendedAdUnit = null;
        }

        // Cleared first so that a reply without delay does not keep the previous value.
        delay = 0.0f;
        if (adRequestJson.has("delay")) {
            delay = (float)adRequestJson.getDouble("delay");
        }

        insightContext = adRequestJson.optJSONObject("insight_context");

        return this;
    }

    @Override
    public String toString() {
        return "AdInsight[type: " + type + ", recommendedAdUnit: " + recommendedAdUnit + ", floorPrice: " + floorPrice + ", delay: " + delay + ", oI: " + opportunityId + ", aI: " + requestCount + "]";
    }
}
