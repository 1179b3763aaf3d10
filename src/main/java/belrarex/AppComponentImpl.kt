package belrarex

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's one component: each part is handed to its implementation. The server setting
 * ([ServerSetting]) is read here, when the component is built.
 */
internal class AppComponentImpl(appContext: Context) :
    AppComponent,
    AndroidServices by AppEnvironment(appContext),
    AnalyticsComponent by HttpClientProvider(ServerSetting.read()),
    CoreServiceProvider by CoreServices(),
    SdkClientProvider by SdkClientProviderImpl(),
    MediaComponents by MediaServices(),
    NetworkComponent by NetworkComponentImpl(),
    ServiceRegistry by ServiceRegistryImpl(),
    ViewComponent by SessionProvider(),
    AdRendererFactory by AdComponentFactory(),
    BrowserLauncherFactory by AdSessionFactory(),
    ActivityBelraRex by AdViewFactory() {
    /** The scope of the component's background work (trackers, uploads). */
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}

internal val AppComponent.ioScope: CoroutineScope get() = (this as AppComponentImpl).ioScope

/** The Open Measurement SDK version whose script the SDK serves (omid/android/1.5.2/omsdk-v1.js). */
internal val AppComponent.omidVersion: String get() = "1.5.2"
