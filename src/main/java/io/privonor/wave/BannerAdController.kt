/*
 * Manages WebView-backed banner ads. loadBanner creates a WebView on the UI thread. It then
 * switches to a CPU thread to build a BannerAd from the response markup, optionally with the OM
 * script, store it by id, wire up observers and report the view as loaded. Rendering waits until
 * the view is attached and visible. Page loads and navigations inside the WebView come back
 * through BannerWebViewClient and are dispatched as impression and click events. Two concurrent
 * maps are shared by UI and CPU threads: banners, and a per-id clicked flag that blocks repeat
 * taps until it is cleared.
 */
package io.privonor.wave

import android.app.Activity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor
import java.util.concurrent.ConcurrentHashMap

class BannerAdController(
    private val adEventNotifier: AdEventNotifier,
    private val omJsProvider: OmJsProvider,
    activityLifecycleNotifier: ActivityLifecycleNotifier
) {
    /**
     * Keyed by ad id; loading the same id again replaces the entry.
     */
    private val banners = ConcurrentHashMap<String, BannerAd>()
    /**
     * Only true is ever stored; a present entry means a deferred click is waiting for its URL.
     */
    private val clickedAdIds = ConcurrentHashMap<String, Boolean>()

    init {
        activityLifecycleNotifier.register(object : ActivityCallbacks {
            // Clears the clicked flag of every banner shown in the resumed activity, so a later
            // tap on it is handled again.
            override fun onActivityResumed(activity: Activity) {
                // Collect the matching entries first so removing them does not break the iteration
                clickedAdIds.entries
                    .filter {
                        banners[it.key]?.context == activity
                    }.toList()
                    .forEach {
                        clickedAdIds.remove(it.key)
                    }
            }
        })
    }

    /**
     * Only the map entry goes; afterwards attach, page-finished and navigation callbacks for this
     * id find no banner and do nothing.
     */
    fun removeBanner(id: String) {
        banners.remove(id)
    }

    fun containsBanner(id: String): Boolean {
        return banners.containsKey(id)
    }

    fun loadBanner(
        id: String,
        activity: Activity,
        size: PrivonorBannerSize,
        response: RequestAdResponse,
        listener: BannerListener,
    ) {
        // The WebView is created on the UI thread; markup preparation then moves to cpuExecutor.
        uiExecutor {
            val webView =
                WebViewFactory.create(activity, BannerWebViewClient(id), true)

            webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // If the view attaches before the CPU block below has stored the banner,
                    // banners[id] is still null and that attach renders nothing.
                    if (webView.visibility == View.VISIBLE) {
                        cpuExecutor {
                            banners[id]?.let {
                                renderBanner(it)
                            }
                        }
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })

            cpuExecutor {
                val html = response.adMarkup()
                // Falls back to the plain markup when the OM script cannot be injected
                val htmlWithOmJs = if (response.shouldInjectOmJs()) {
                    omJsProvider.injectOmJs(html).getOrNull() ?: html
                } else {
                    html
                }

                val banner = BannerAd(
                    id,
                    response.placement.id,
                    response.bid_response.bidder.name,
                    response.auction(),
                    response.experiment(),
                    response.requestIds(),
                    response.campaign(),
                    response.testUser(),
                    response.isOmSdkEnabled(),
                    response.clickUrls(),
                    response.clickDelay(),
                    response.skadAdId(),
                    response.creativeId(),
                    response.shouldInjectOmJs(),
                    response.creativeHeightPx(),
                    htmlWithOmJs,
                    webView,
                    activity,
                )
                // Stored before onLoaded, so an attach the host triggers after receiving the view
                // finds the banner.
                banners[id] = banner
                bindBannerListener(banner, listener)
                subscribeToAdEvents(banner)
                // onLoaded is called on the cpuExecutor thread, not the UI thread.
                listener.onLoaded(webView)
            }
        }
    }

    private fun renderBanner(banner: BannerAd) {
        uiExecutor {
            // The base URL carries the placement id and gives the markup an https origin.
            banner.view.loadDataWithBaseURL(
                "https://banner.sdk.example/${banner.placementId}",
                banner.markup,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    private fun trackImpression(adId: String) {
        cpuExecutor {
            banners[adId]?.let {
                adEventNotifier.dispatch(
                    AdEvent(
                        it,
                        AdEvent.EventType.IMPRESSION,
                        AdSurface.MAIN,
                    )
                )
            }
        }
    }

    /**
     * Both overloads return true, so the WebView never follows a link; each navigation is treated
     * as a click, with a missing URL passed as an empty string.
     */
    private inner class BannerWebViewClient(private val adId: String) : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest?,
        ): Boolean {
            val url = request?.url?.toString() ?: ""
            handleClick(adId, url)
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            handleClick(adId, url ?: "")
            return true
        }

        /**
         * Every finished page load dispatches an impression, so each re-render on a visible
         * re-attach produces another one.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            trackImpression(adId)
        }
    }


    private fun handleClick(adId: String, url: String) {
        cpuExecutor {
            // While a deferred click is pending, further taps are ignored and no click event is
            // sent.
            if (clickedAdIds[adId] == true) {
                return@cpuExecutor
            }

            banners[adId]?.let {
                // Immediate handling opens the tapped URL at once; deferred handling sets the flag
                // and waits for observeClickUrl to supply a URL. Either way a CLICK event is
                // dispatched.
                if (!it.defersClickHandling) {
                    removeBannerFromActivity(url, it)
                } else {
                    clickedAdIds[adId] = true
                }
                adEventNotifier.dispatch(
                    AdEvent(
                        it,
                        AdEvent.EventType.CLICK,
                        AdSurface.MAIN,
                        AdEvent.Details(
                            click = AdEvent.Details.Click(
                                AdEvent.Details.ClickType.CREATIVE,
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * Calls openUrl on the banner's activity on the UI thread; the banner itself stays in the map.
     */
    private fun removeBannerFromActivity(
        url: String,
        it: BannerAd
    ) {
        uiExecutor {
            it.context.openUrl(url)
        }
    }

    private fun subscribeToAdEvents(banner: BannerAd) {
        // A non-null URL is opened and the flag stays set until the activity resumes; a null URL
        // clears the flag at once.
        adEventNotifier.observeClickUrl(banner.id) {
            val clickUrl = it.url
            if (clickUrl != null) {
                removeBannerFromActivity(clickUrl, banner)
                return@observeClickUrl
            }
            clickedAdIds.remove(banner.id)
        }
    }

    private fun bindBannerListener(
        banner: BannerAd,
        listener: BannerListener,
    ) {
        // Maps notifier events for this id onto listener callbacks; every error is reported as a
        // default AdError.
        adEventNotifier.observeImpressions(banner.id) {
            listener.onImpression()
        }
        adEventNotifier.observeErrors(banner.id) {
            listener.onFailed(
                BannerAdError(
                    AdError()
                )
            )
        }
        adEventNotifier.observeClicks(banner.id) {
            listener.onClick()
        }
    }
}
