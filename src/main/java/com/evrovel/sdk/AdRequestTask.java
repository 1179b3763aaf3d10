/*
 * Bundles one ad request: its ids, the AdInsight it concerns, and a cancel flag that starts false
 * and is safe to flip from any thread. It also holds the HTTP connection, the only field that is
 * not final.
 */
package com.evrovel.sdk;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdRequestTask
{
    public final int requestId;
    public final int insightIds;
    public final AdInsight insight;
    public final AtomicBoolean cancelled;
    /**
     * Answered with the parsed Insights once the request ends; null for the adapter's requests.
     */
    public final EvrovelPlugin.InsightsCallback insightsCallback;

    public HttpURLConnection connection;

    public AdRequestTask(int requestId, int insightIds, AdInsight insight, EvrovelPlugin.InsightsCallback insightsCallback) {
        this.requestId = requestId;
        this.insightIds = insightIds;
        this.insight = insight;
        this.cancelled = new AtomicBoolean(false);
        this.insightsCallback = insightsCallback;
    }
}
