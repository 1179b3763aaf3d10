package mapping

import ads.creative.AdAssetContainer
import ads.creative.AdClickEvent
import io.adn.sdk.publisher.AdnClickElement
import state.MediaState

/** A cached image shows from its file, any other from its URL. */
fun initialMediaState(image: AdAssetContainer.AdAsset.Image): MediaState = MediaState(image.resource.path ?: image.url)

/** A native ad's click as its click trackers report it: the element, and how the link opens. */
fun toClickInfo(element: AdnClickElement, isAutomatic: Boolean, opensExternally: Boolean): AdClickEvent =
    AdClickEvent(
        assetId = null,
        assetType = null,
        automaticRedirection = isAutomatic,
        externalRedirection = opensExternally,
        element = element,
        clickCoordinate = null,
        timeSinceShow = null,
    )
