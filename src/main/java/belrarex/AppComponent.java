package belrarex;

/**
 * app 级别依赖环境
 * 申明依赖能力。
 */

public interface AppComponent extends AndroidServices, AnalyticsComponent, CoreServiceProvider, SdkClientProvider, MediaComponents, NetworkComponent, ServiceRegistry, ViewComponent, AdRendererFactory, BrowserLauncherFactory, ActivityBelraRex {
}
