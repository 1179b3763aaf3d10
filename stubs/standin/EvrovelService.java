// Stand-in for the Evrovel service (an ad service, not rebuilt): routes on the loopback
// StandInServer, which the plugin reaches through EvrovelPlugin.SetOverride(server.baseUrl()).
// /sdk/init answers with service endpoints on the same server, /sdk/insights with the insight that
// was asked for, and /sdk/mediation/ takes the mediation reports; the server records every request.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public final class EvrovelService {
    /** The floor price that the service recommends per ad type. */
    private static final Map<String, Double> FLOOR_PRICES = Map.of("banner", 0.2, "interstitial", 1.5, "rewarded", 3.0);

    private EvrovelService() {
    }

    /** Adds the service's routes to the server and returns the server. */
    public static StandInServer routes(StandInServer server) {
        String base = server.baseUrl() + "/sdk";
        return server
                .route("/sdk/init", request -> StandInServer.Response.json(init(base, new JSONObject(request.body())).toString()))
                .route("/sdk/insights", request -> StandInServer.Response.json(insights(new JSONObject(request.body())).toString()))
                .route("/sdk/mediation/", request -> StandInServer.Response.status(204));
    }

    /** The init answer: endpoints here, the user's nuid (a new one if the app has none), floor settings. */
    private static JSONObject init(String base, JSONObject request) throws JSONException {
        JSONObject endpoints = new JSONObject()
                .put("insights", base + "/insights")
                .put("external_mediation_request", base + "/mediation/request")
                .put("external_mediation_response", base + "/mediation/response")
                .put("external_mediation_impression", base + "/mediation/impression")
                .put("external_mediation_click", base + "/mediation/click");
        JSONObject floorPriceInsights = new JSONObject()
                .put("delays", new JSONArray().put(2).put(4).put(8))
                .put("timeout", 5)
                .put("gtc", 1000)
                .put("bftd", -1);
        JSONObject responseTimeouts = new JSONObject().put("interstitial", 3000).put("rewarded", 3000);
        return new JSONObject()
                .put("timeouts", new JSONObject().put("connect", 10).put("read", 10))
                .put("service_endpoints", endpoints)
                .put("nuid", request.optString("nuid", UUID.randomUUID().toString()))
                .put("session_context", "session-" + request.optInt("session_id"))
                .put("floor_price_insights", floorPriceInsights)
                .put("mediation_options", new JSONObject().put("first_response_received_timeout", responseTimeouts))
                .put("is_session_optimized", "optimized".equals(request.optString("should_optimize")));
    }

    /** One insight per name asked for: "churn", or "floor_price_<ad type>" as <ad type>_configuration. */
    private static JSONObject insights(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject floorPrice = new JSONObject();
        JSONArray names = request.getJSONArray("insights");
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            if (name.equals("churn")) {
                answer.put("churn", new JSONObject().put("probability", 0.1));
            } else if (name.startsWith("floor_price_")) {
                String adType = name.substring("floor_price_".length());
                floorPrice.put(adType + "_configuration", new JSONObject()
                        .put("floor_price", FLOOR_PRICES.get(adType))
                        .put("insight_context", new JSONObject().put("ad_type", adType)));
            }
        }
        return answer.put("floor_price", floorPrice);
    }
}
