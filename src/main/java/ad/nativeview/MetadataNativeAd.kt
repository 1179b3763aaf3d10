/*
 * Adapts an Ad's asset list to the native renderer interface by picking the title, body,
 * call-to-action and aspect ratio out of the assets by id once, at construction. Each getter then
 * returns its fixed value. Advertiser, icon, custom data, custom media and both views are always
 * null, and the main-media composable draws nothing.
 */
package ad.nativeview

import ads.creative.Ad
import ads.creative.AdAssetContainer
import android.net.Uri
import android.view.View
import androidx.compose.runtime.Composable
import io.adn.sdk.publisher.AdnNativeAdRenderer
import io.adn.sdk.publisher.AdnNativeMediaOptions
import util.BooleanToInt

class MetadataNativeAd(metadata: Ad) : AdnNativeAdRenderer {

    private val headline = metadata.assets.filterIsInstance<AdAssetContainer.Title>().firstOrNull { it.id == 1 }?.text
    private val bodyText = metadata.assets.filterIsInstance<AdAssetContainer.Data>().firstOrNull { it.id == 3 }?.value
    private val ctaText = metadata.assets.filterIsInstance<AdAssetContainer.Data>().firstOrNull { it.id == 6 }?.value
    /**
     * A video asset with id 5 wins over an image asset with id 4. For example, with no such video
     * and an image whose ratio is 1.5, the result is 1.5. With neither asset it is 0f.
     */
    private val aspectRatioValue =
        metadata.assets.filterIsInstance<AdAssetContainer.AdAsset.Video>().firstOrNull { it.id == 5 }?.aspectRatio
            ?: metadata.assets.filterIsInstance<AdAssetContainer.AdAsset.Image>().firstOrNull { it.id == 4 }?.aspectRatio
            ?: 0f

    /**
     * Generated once per instance, so getUuid returns the same string on every call.
     */
    private val uuid = BooleanToInt.generateUuid()
    private val title: String? = headline
    private val body: String? = bodyText
    private val callToAction: String? = ctaText
    private val advertiser: String? = null
    private val iconUri: Uri? = null
    private val aspectRatio: Float = aspectRatioValue

    override fun mainMediaComposable(options: AdnNativeMediaOptions, onClicked: () -> Unit): @Composable () -> Unit {
        // Returns an empty composable, and onClicked is never invoked.
        return {}
    }

    override fun customData(i: Int): String? = null

    override fun customMedia(i: Int): Uri? = null

    override fun getAdvertiser(): String? = advertiser

    override fun getAspectRatio(): Float = aspectRatio

    override fun getBody(): String? = body

    override fun getCallToAction(): String? = callToAction

    override fun getIconUri(): Uri? = iconUri

    override fun getMainMediaView(): View? = null

    override fun getPrivacyView(): View? = null

    override fun getTitle(): String? = title

    override fun getUuid(): String = uuid
}
