package com.evrovel.sdk;

/**
 * Implemented by the host (the game engine's scripts) and handed to UnityInit; the plugin answers
 * through it from its worker threads.
 */
public interface AdapterCallback
{
    /**
     * Called once per process with the OptimizationConfig JSON.
     */
    void IOnReady(String optimizationConfig);

    /**
     * Called once per GetInsightsBridge request: type 1 churn, 2/4/8 a floor price, 0 none (JSON null).
     */
    void IOnInsights(int requestId, int insightType, String insightJson);
}
