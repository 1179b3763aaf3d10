package app.telemetry

/** The diagnostic event types; value is the event name sent. */
enum class DiagnosticEventType(val value: String) {
    PrivacyInit("privacy_init"),
    PublisherSignalsStream("publisher_signals_stream"),
    AdLoading("ad_loading"),
    AdReadyForInteraction("ad_ready_for_interaction"),
    AdDestroyed("ad_destroyed"),
    AdShow("ad_show"),
    AdClick("ad_click"),
    AdRequest("ad_request"),
    AdTokenGeneration("ad_token_generation"),
    InitApiCall("init_api_call"),
    PlayableTrackingScriptDownload("playable_tracking_script_download"),
    OmidScriptDownload("omid_script_download"),
    OmidInit("omid_init"),
    OmidSession("omid_session"),
    TrackerSend("tracker_send"),
    SceneLoading("scene_loading"),
    SceneShow("scene_show"),
    SceneSkipped("scene_skipped"),
}

/** The phase a builder's event last reported. */
enum class EventPhase {
    None,
    Start,
    End,
}
