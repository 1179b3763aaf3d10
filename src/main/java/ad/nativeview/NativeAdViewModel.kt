/*
 * Wraps a creative Ad for the native renderer interface. It exposes the ad's text and icon fields,
 * a lazily built Compose main-media view and an optional privacy image view. Clicks from the bound
 * interaction handler or the media view pass through handleClick into trackClick, which records
 * the click, emits AdEvent.Click, reports a diagnostic event and then routes the URL in openLink.
 * Impressions are emitted only when the tracker accepts them, and every event is emitted from a
 * coroutine on the given scope and read through getFlow. destroy releases the media renderer and
 * reports destruction.
 */
package ad.nativeview

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import browser.InAppBrowserFactory
import core.ImpressionObserver
import app.reporting.DiagnosticReporter
import app.telemetry.DiagnosticEventBuilder
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnNativeAdRenderer
import io.adn.sdk.publisher.AdnNativeInteractionHandler
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowser
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import mapping.toClickInfo
import media.NativeMediaContent
import ads.creative.AdEvent
import ads.creative.ClickThroughTarget
import model.MediaResource
import ads.creative.Ad
import ads.creative.AdAssetContainer
import navigation.ExternalLinkNavigator
import core.ViewBinder
import util.BooleanToInt
import utils.parseLink
import lifecycle.Destroyable

/**
 * NativeAdViewModel - Native implementation of AdnNativeAdRenderer
 *
 * Allows publisher to customize rendering while maintaining impression/click tracking.
 */
internal class NativeAdViewModel(
    private val activity: Activity,
    private val ad: Ad,
    private val listener: AssetRenderer?,
    private val adTracker: ViewBinder,
    private val externalLinkNavigator: ExternalLinkNavigator,
    private val browserLauncher: AdnInAppBrowserLauncher?,
    private val diagnosticReporter: DiagnosticReporter,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : ImpressionObserver, AdnNativeAdRenderer, Destroyable {

    /**
     * Each diagnostic event is built once and reused. clickEvent is updated with the clicked
     * element on every click.
     */
    private val renderedEvent = DiagnosticEventBuilder.AdReadyEvent(ad)
    private val clickEvent = DiagnosticEventBuilder.AdClickEvent(ad)
    private val destroyedEvent = DiagnosticEventBuilder.AdDestroyedEvent(ad)

    /**
     * Created with no replay or buffer, so an event emitted while nothing collects getFlow is not
     * delivered to later collectors.
     */
    private val eventFlow = MutableSharedFlow<AdEvent>()
    private val stateFlow: SharedFlow<AdEvent> = eventFlow

    /**
     * Passed to the in-app browser factory and increased after each link opened in openLink,
     * whichever route it took.
     */
    private var openedLinkCount = 0

    /**
     * Makes the rendered event reported at most once, even when bindInteractionHandler runs
     * several times.
     */
    private var renderedReported = false

    private val uuid = BooleanToInt.generateUuid()
    private val title = ad.title?.text
    /**
     * Resolves to null when the ad has no icon or the icon has no path; otherwise it is a file Uri
     * for that path.
     */
    private val iconUri = ad.icon?.resource?.path?.let { Uri.fromFile(File(it)) }
    private val body = ad.body?.value
    private val callToAction = ad.callToAction?.value
    private val advertiser = ad.advertiser?.value
    private val aspectRatio = ad.mainAsset?.aspectRatio ?: 0f

    /**
     * Built on the first getMainMediaView call and cached, including a null result when there is
     * no listener. Because of that, setListener(this) runs there at most once.
     */
    private val mainMediaComposeView: View? by lazy { createComposeView() }
    private val privacyView: View?

    init {

        // Built eagerly because it needs the activity. If the icon has no path, the view shows no
        // image but still opens the privacy policy when tapped.
        privacyView = if (ad.privacyIcon != null) {
            ImageView(activity).apply {
                ad.privacyIcon?.resource?.path?.let { setImageBitmap(BitmapFactory.decodeFile(it)) }
                setOnClickListener { this@NativeAdViewModel.openPrivacyPolicy() }
            }
        } else {
            null
        }
    }

    private fun openInAppBrowser(url: String, preloadedUrls: List<String>): AdnInAppBrowser {
        // A new factory is created per call and receives the current openedLinkCount.
        return InAppBrowserFactory().create(
            activity,
            openedLinkCount,
            url,
            preloadedUrls,
            adTracker,
            externalLinkNavigator,
        )
    }

    private fun openLink(clickTarget: ClickThroughTarget.Native) {
        // A null url opens nothing and leaves openedLinkCount unchanged.
        val url = clickTarget.url ?: return
        // The parsed result is read only by the external-app branch below.
        val opener = parseLink(url)
        val launcher = browserLauncher

        // Order matters. Without a launcher, every URL goes to navigator.open. Otherwise internal
        // deeplinks come first, then links that need an external app, then the in-app browser
        // flag. For example, with a launcher, a URL that is not a deeplink, needs no external app
        // and has the flag false falls through to navigator.open.
        if (launcher == null) {
            externalLinkNavigator.open(url)
        } else if (launcher.isInternalDeeplink(url)) {
            launcher.openInternalDeeplink(url)
        } else if (opener.requiresExternalApp) {
            externalLinkNavigator.openExternally(url)
        } else if (clickTarget.shouldOpenInAppBrowser) {
            launcher.open(openInAppBrowser(url, clickTarget.postClickTrackers))
        } else {
            externalLinkNavigator.open(url)
        }
        openedLinkCount++
    }

    private fun emitEvent(event: AdEvent): Job {
        // Each event gets its own coroutine, and the returned Job is ignored by every caller here.
        return scope.launch { eventFlow.emit(event) }
    }

    private fun trackClick(element: AdnClickElement) {

        // opensExternally follows the ad's shouldOpenInAppBrowser flag, not the branch openLink later
        // takes.
        val event = toClickInfo(element, isAutomatic = false, opensExternally = !ad.clickAction.shouldOpenInAppBrowser)

        // Tracking, flow emission and diagnostics all happen before the link opens, so they run
        // even if opening the link does nothing.
        adTracker.trackClick(ad.clickAction, event)

        emitEvent(AdEvent.Click)

        // The element is recorded on the shared clickEvent inside the block handed to the
        // reporter.
        diagnosticReporter.reportEvent(clickEvent) {
            clickEvent.setClickElement(element)
        }
        openLink(ad.clickAction)
    }

    private fun openPrivacyPolicy(): Boolean {
        // The navigator's Boolean result is ignored by both handleClick and the privacy view's
        // click listener.
        return externalLinkNavigator.open(
            "https://www.publisher.example/privacy",
        )
    }

    private fun createComposeView(): ComposeView? {
        val mediaViewModel = listener ?: return null
        // Registers this model with the renderer before the view shows. Taps on the media are
        // routed through handleClick as MainMedia, so they are tracked.
        mediaViewModel.setListener(this)
        return ComposeView(activity).apply {
            setContent {
                NativeMediaContent(mediaViewModel) { handleClick(AdnClickElement.MainMedia) }
            }
        }
    }

    private fun handleClick(element: AdnClickElement) {
        // Privacy clicks skip click tracking, the Click event and diagnostics entirely.
        if (element is AdnClickElement.Privacy) {
            openPrivacyPolicy()
            return
        }
        trackClick(element)
        // Rendering is stopped only after the main-media click has been tracked and its link
        // opened.
        if (element is AdnClickElement.MainMedia) {
            listener?.onRenderStop()
        }
    }

    private fun reportRendered() {
        if (renderedReported.not()) {
            renderedReported = true

            diagnosticReporter.reportEvent(renderedEvent)
        }
    }

    fun getFlow(): SharedFlow<AdEvent> = stateFlow

    override fun onImpression() {
        // Whether repeated impressions count is decided by trackImpression. Only an accepted
        // impression is emitted.
        if (adTracker.trackImpression(ad.impression)) {
            emitEvent(AdEvent.Impression)
        }
    }

    fun bindInteractionHandler(interactionHandler: AdnNativeInteractionHandler) {
        interactionHandler.setOnAdElementClick { handleClick(it) }
        // Mute and player-release callbacks are wired only for a VideoAssetRenderer. The smart
        // cast works because listener is a val.
        if (listener is VideoAssetRenderer) {
            interactionHandler.setOnMuteToggle { listener.setMuted(it) }
            interactionHandler.setOnReleaseMediaPlayer { listener.releasePlayer() }
        }
        reportRendered()
    }

    override fun getAdvertiser(): String? {
        return advertiser
    }

    override fun getAspectRatio(): Float {
        return aspectRatio
    }

    override fun getBody(): String? {
        return body
    }

    override fun getCallToAction(): String? {
        return callToAction
    }

    override fun getIconUri(): Uri? {
        return iconUri
    }

    override fun getMainMediaView(): View? {
        return mainMediaComposeView
    }

    override fun getPrivacyView(): View? {
        return privacyView
    }

    override fun getTitle(): String? {
        return title
    }

    override fun getUuid(): String {
        return uuid
    }

    override fun mainMediaComposable(options: AdnNativeMediaOptions, onClicked: () -> Unit): @Composable () -> Unit {
        // The listener and options are applied on every composition, and nothing is drawn when
        // there is no listener. Clicks go straight to the caller's onClicked, not to handleClick,
        // so this path records no click.
        return {
            listener?.let {
                it.setListener(this)
                it.applyMediaOptions(options)
                NativeMediaContent(it, onClicked)
            }
        }
    }

    override fun customData(i: Int): String? {
        // Uses the first asset with id i. A Title yields its text, a Data yields its value, and
        // any other asset type or a missing id yields null.
        return when (val asset = ad.assets.filterIsInstance<AdAssetContainer>().find { it.id == i }) {
            null -> null
            is AdAssetContainer.Title -> asset.text
            is AdAssetContainer.Data -> asset.value
            else -> null
        }
    }

    override fun customMedia(i: Int): Uri? {
        // Only a CachedFile resource becomes a file Uri. Other resource types, or no asset with id
        // i, give null.
        return when (val asset = ad.assets.filterIsInstance<AdAssetContainer.AdAsset>().find { it.id == i }?.resource) {
            null -> null
            is MediaResource.CachedFile -> Uri.fromFile(File(asset.path))
            else -> null
        }
    }

    override fun destroy() {
        // Any failure is swallowed. If listener.destroy throws, the destroyed event is not
        // reported.
        runCatching {
            listener?.destroy()
            diagnosticReporter.reportEvent(destroyedEvent)
        }
    }
}
