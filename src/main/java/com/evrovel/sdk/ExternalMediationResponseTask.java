/*
 * Holds an external mediation response so it can be delivered later to
 * EvrovelPlugin.SendExternalMediationResponse. All fields are final and set once in the
 * constructor.
 */
package com.evrovel.sdk;

import org.json.JSONObject;

/**
 * Takes an already parsed extraPayload, while ExternalMediationResponseParser takes raw text.
 * run() forwards every field unchanged.
 */
public final class ExternalMediationResponseTask implements Runnable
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
    public final JSONObject extraPayload;

    /**
     * Parameters are in the same order as the send call in run(), with networkType before revenue
     * and auctionId before status, unlike ExternalMediationResponseParser's constructor.
     */
    public ExternalMediationResponseTask(String networkName, String mediationRequestId, String networkType, double revenue, String auctionId, int status, String networkStatus, String mappedStatus, String adUnitId, JSONObject extraPayload) {
        this.networkName = networkName;
        this.mediationRequestId = mediationRequestId;
        this.networkType = networkType;
        this.revenue = revenue;
        this.auctionId = auctionId;
        this.status = status;
        this.networkStatus = networkStatus;
        this.mappedStatus = mappedStatus;
        this.adUnitId = adUnitId;
        this.extraPayload = extraPayload;
    }

    @Override
    public final void run() {
        EvrovelPlugin.SendExternalMediationResponse(networkName, mediationRequestId, networkType, revenue, auctionId, status, networkStatus, mappedStatus, adUnitId, extraPayload);
    }
}
