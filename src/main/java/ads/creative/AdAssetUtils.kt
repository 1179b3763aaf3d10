package ads.creative

import io.adn.sdk.publisher.AdnAdInfo

/** Reporting names of fullscreen scenes and ads. */
object AdAssetUtils {
    /** "video", "image", "endcard" for a closable HTML end card, else "html". */
    fun creativeType(scene: AdScene): String = when (scene) {
        is AdScene.Video -> "video"
        is AdScene.Banner -> "image"
        is AdScene.Standard -> if (scene.isClosable) "endcard" else "html"
    }

    fun assetUrl(scene: AdScene): String = when (scene) {
        is AdScene.Video -> scene.url
        is AdScene.Banner -> scene.url
        is AdScene.Standard -> scene.request.url
    }

    /** "download" when fetched before showing, "direct" for a page loaded from its URL, else "stream". */
    fun sceneDeliveryMode(scene: AdScene): String = when (scene) {
        is AdScene.Video -> "stream"
        is AdScene.Banner -> "download"
        is AdScene.Standard -> when (scene.request) {
            is AdRequest.Markup -> "download"
            is AdRequest.Link -> "direct"
            is AdRequest.Script -> "stream"
        }
    }

    /** The delivery mode of the first scene, or null for an ad without scenes. */
    fun adDeliveryMode(ad: LoadResult): String? = ad.scenes.firstOrNull()?.let { sceneDeliveryMode(it) }

    fun toAdnInfo(ad: LoadResult): AdnAdInfo = AdnAdInfo(ad.placement, ad.sceneRequest.adId)
}
