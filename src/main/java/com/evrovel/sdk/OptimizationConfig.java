/*
 * Copies optimization settings from a session state and writes them out as a JSON object string,
 * built by hand. The constructor keeps a reference to the session state's delay array, not a copy
 * of it.
 */
package com.evrovel.sdk;

public class OptimizationConfig
{
    public String nuid;
    private final float[] delays;
    public boolean isSessionOptimized;
    public int firstResponseTimeoutInterstitialInMs;
    public int firstResponseTimeoutRewardedInMs;
    public int globalTrackCooldownInMs;
    public int backfillTrackDelayInMs;

    public OptimizationConfig(EvrovelPlugin.SessionState sessionState) {
        nuid = sessionState.nuid;
        delays = sessionState.floorPriceDelays;
        isSessionOptimized = sessionState.isSessionOptimized;
        firstResponseTimeoutInterstitialInMs = sessionState.interstitialResponseTimeout;
        firstResponseTimeoutRewardedInMs = sessionState.rewardedResponseTimeout;
        globalTrackCooldownInMs = sessionState.gtcDelay;
        backfillTrackDelayInMs = sessionState.bftdDelay;
    }

    public String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"nuid\":");
        // A null nuid is written as the quoted text null, not as JSON null.
        builder.append("\"").append(nuid).append("\",");
        builder.append("\"delays\":");

        builder.append("[");
        // first suppresses the comma before the first element, so delays {0.5, 1.0} give [0.5,1.0]
        // and an empty array gives [].
        boolean first = true;
        for (float delay : delays) {
            if (first) {
                first = false;
            }
            else {
                builder.append(',');
            }
            // Uses Java's float formatting, so a delay of 2 is written as 2.0.
            builder.append(delay);
        }
        builder.append("]");
        builder.append(",");

        builder.append("\"isSessionOptimized\":");
        builder.append(isSessionOptimized).append(",");

        builder.append("\"firstResponseTimeoutInterstitialInMs\":");
        builder.append(firstResponseTimeoutInterstitialInMs).append(",");

        builder.append("\"firstResponseTimeoutRewardedInMs\":");
        builder.append(firstResponseTimeoutRewardedInMs).append(",");

        builder.append("\"globalTrackCooldownInMs\":");
        builder.append(globalTrackCooldownInMs).append(",");

        builder.append("\"backfillTrackDelayInMs\":");
        // The last field has no trailing comma, which keeps the output valid JSON.
        builder.append(backfillTrackDelayInMs);

        builder.append("}");

        return builder.toString();
    }
}
