package ads.creative

import io.adn.sdk.publisher.AdnAdPlacement

/** A loaded fullscreen ad: its scenes in show order and the ad-level trackers. */
data class LoadResult(
    val placement: AdnAdPlacement,
    val scenes: List<AdScene>,
    val impressionTrackers: List<String>,
    val sceneCloseTrackers: List<String>,
    val assetsClickEvents: List<String>,
    val sceneRequest: SceneRequest,
)

data class SceneRequest(
    val adId: String?,
    val impressionGroup: String?,
    val groupToken: String?,
    val orientation: Orientation? = null,
    val sceneTimeout: Long? = null,
)
