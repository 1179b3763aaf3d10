/*
 * Carries a mediation response whose extra payload arrives as raw JSON text. run() parses that
 * text and passes the result, together with the other fields, to
 * EvrovelPlugin.SendExternalMediationResponse.
 */
package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalMediationResponseParser implements Runnable
{
    public final String networkName;
    public final String mediationRequestId;
    public final String networkType;
    public final double revenue;
    public final String auctionId;
    public final int status;
    public final String networkStatus;
    public final String mappedStatus;
    public final String adUnitId;
    public final String rawJson;

    /**
     * Parameter order differs from the field order (revenue comes before networkType, auctionId after
     * status), so callers must follow this signature.
     */
    public ExternalMediationResponseParser(
            String rawJson,
            String networkName,
            String mediationRequestId,
            double revenue,
            String networkType,
            int status,
            String auctionId,
            String networkStatus,
            String mappedStatus,
            String adUnitId
    ) {
        this.rawJson = rawJson;
        this.networkName = networkName;
        this.mediationRequestId = mediationRequestId;
        this.networkType = networkType;
        this.revenue = revenue;
        this.auctionId = auctionId;
        this.status = status;
        this.networkStatus = networkStatus;
        this.mappedStatus = mappedStatus;
        this.adUnitId = adUnitId;
    }

    @Override
    public final void run() {
        // A null rawJson and text that fails to parse both leave json null, so the response is
        // still sent, only without the payload.
        JSONObject json = null;
        if (rawJson != null) {
            try {
                json = new JSONObject(rawJson);
            }
            catch (JSONException e) {
                EvrovelPlugin.NLogW("Error parsing ExternalMediationResponse " + rawJson + ": " + e.getMessage());
            }
        }

        // Arguments follow SendExternalMediationResponse's order, which differs from the
        // constructor's: networkType comes before revenue, and auctionId before status.
        EvrovelPlugin.SendExternalMediationResponse(networkName, mediationRequestId, networkType, revenue, auctionId, status, networkStatus, mappedStatus, adUnitId, json);
    }
}
