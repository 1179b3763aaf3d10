/*
 * Reports a mediation request to the external request URL. run() first takes a lock on the
 * plugin's _adRequests list. Under that lock it finds or creates the AdInsight for this request,
 * copies the request data into it, and clears or creates the AdState for the ad unit. Outside the
 * lock it builds a JSON body from that insight and posts it. The bookkeeping always runs, but
 * nothing is sent until a valid init has been received and an external request URL is set.
 */
package com.evrovel.sdk;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ExternalMediationRequestTask implements Runnable
{
    public final int adRequestId;
    public final String adUnitId;
    public final int adType;
    public final long auctionTimestamp;
    public final double requestedFloorPrice;
    public final String source;
    public final String mediationProvider;

    public ExternalMediationRequestTask(int adRequestId, String adUnitId, int adType, long auctionTimestamp, String source, double requestedFloorPrice, String mediationProvider) {
        this.adRequestId = adRequestId;
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.auctionTimestamp = auctionTimestamp;
        this.source = source;
        this.requestedFloorPrice = requestedFloorPrice;
        this.mediationProvider = mediationProvider;
    }

    @Override
    public final void run() {
        String url;
        AdInsight request;
        // The lookup, reset, insertion and AdState update all happen under this one lock, so other
        // users of _adRequests see them as a single step.
        synchronized (EvrovelPlugin._instance._adRequests) {
            request = null;

            // Walks from newest to oldest, so the most recent match wins.
            for (int i = EvrovelPlugin._instance._adRequests.size() - 1; i >= 0; i--) {
                AdInsight r = EvrovelPlugin._instance._adRequests.get(i);

                // A positive adRequestId picks the insight by its packed id; zero or a negative
                // value falls back to matching by ad unit.
                if (adRequestId > 0) {
                    if (r.id == adRequestId) {
                        request = r;
                        break;
                    }
                }
                else {
                    if (r.adUnitId != null && r.adUnitId.equals(adUnitId)) {
                        // The latest request for this ad unit ends the search; one in state 1 is not reused
                        if (r.state != 1) {
                            request = r;
                            // reset() bumps requestCount, so a reused insight is reported as the
                            // next auction of the same opportunity.
                            r.reset();
                        }
                        break;
                    }
                }
            }
            if (request == null) {
                // The new opportunity id is taken from session state and written to the
                // preferences editor at once, before the insight is built from it.
                int opportunityId = ++EvrovelPlugin._instance._state.adOpportunityId;
                EvrovelPlugin._instance._preferencesEditor.putInt("evrovel.adOpportunityId", opportunityId);
                EvrovelPlugin._instance._preferencesEditor.apply();

                request = new AdInsight(adType, EvrovelPlugin._instance._state.sessionId, EvrovelPlugin._instance._state.adOpportunityId);
                request.opportunityTimestamp = auctionTimestamp;
                request.floorPrice = -1d;

                // Caps the list at 128 entries: 130 entries lose the oldest 3, leaving 127 before
                // the add.
                if (EvrovelPlugin._instance._adRequests.size() > 127) {
                    EvrovelPlugin._instance._adRequests.subList(0, EvrovelPlugin._instance._adRequests.size() - 127).clear();
                }
                EvrovelPlugin._instance._adRequests.add(request);
            }
            request.source = source;
            request.adUnitId = adUnitId;
            request.requestedFloorPrice = requestedFloorPrice;
            request.auctionTimestamp = auctionTimestamp;

            if (request.requestCount == 1) {
                // Very first request in sequence decides when opportunity was created
                request.opportunityTimestamp = auctionTimestamp;
            }

            // An existing AdState is cleared in place rather than replaced, so its failedLoadCount
            // and timestamp are kept.
            AdState adState = EvrovelPlugin._adStates.get(adUnitId);
            if (adState != null) {
                adState.isLoaded = false;
                adState.price = 0.0;
                adState.insight = null;
                adState.auctionId = null;
                adState.adUnit = null;
            }
            else {
                EvrovelPlugin._adStates.put(adUnitId, new AdState());
            }
        }

        // url is only assigned when _isValidInitReceived is true, because || short-circuits.
        if (!EvrovelPlugin._isValidInitReceived || (url = EvrovelPlugin._instance._state.externalRequestUrl) == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("session_id", EvrovelPlugin._instance._state.sessionId);
            EvrovelPlugin._instance.FillEvrovelData(false, EvrovelPlugin._instance._state.sessionId, json);
            json.put("mediation_provider", mediationProvider);
            json.put("ad_type", EvrovelPlugin.GetAdType(adType));
            json.put("ad_opportunity_id", request.opportunityId);
            // Sends requestCount: 1 for a fresh insight, 2 after one reset.
            json.put("auction_id", request.requestCount);
            // -1 for a fresh or reset insight unless parseInsight has set it since.
            json.put("calculated_floor_price", request.floorPrice);
            json.put("requested_floor_price", requestedFloorPrice);
            json.put("ad_unit_id", adUnitId);

            if (request.recommendedAdUnit != null) {
                json.put("recommended_ad_unit_id", request.recommendedAdUnit);
            }

            if (request.insightContext != null) {
                json.put("insight_context", request.insightContext);
            }

            long now = EvrovelPlugin.Now();
            // Now() is read once, so on a first request both ages are equal, since
            // opportunityTimestamp was set from auctionTimestamp.
            json.put("auction_age_ms", now - auctionTimestamp);
            json.put("opportunity_age_ms", now - request.opportunityTimestamp);

            String msg = json.toString();
            EvrovelPlugin.NLogD("OnExternalMediationRequest: " + source + ": " + msg);

            byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
            RestHelper.post(url, bytes);
        }
        catch (Exception e) {
            EvrovelPlugin.NLogW("OnExternalMediationRequest error: " + e.getMessage());
        }
    }
}
