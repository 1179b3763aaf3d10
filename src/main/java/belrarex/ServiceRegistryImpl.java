/*
 * Builds the core business services lazily: nineteen Kotlin lazy holders each run a static factory
 * once, on first getValue, and return that same object afterwards. Factories take their
 * dependencies from the app component in AppComponentHolder rather than from this instance. A call
 * such as getHeaderStore therefore goes out through the holder and may pull in other holders here,
 * the core, network and view sides, and the static SharedComponents and SharedFactories. Seventeen
 * holders back the public getters, often under an interface type named differently from the class.
 * Two holders, the EvrovelDetector and the TokenCodec, are private.
 */
package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import adn.analytics.AdnDataConverter;

import urls.AdUrlBuilder;
import app.device.AdvertisingIdsDataSource;
import app.device.AppInfoDataSource;
import app.device.DeviceInfo;
import app.device.EvrovelDetector;
import app.device.PrivacyDataSource;
import app.device.PublisherSignalsDataSource;

import adn.cache.AdAssetProvider;
import cache.AssetCacheStore;
import cache.AssetDownloadMetricsImpl;
import adn.cache.BidTokenRepository;
import adn.cache.DeviceStatusProvider;
import cache.EventSenderImpl;
import adn.cache.FileCacheRepository;
import cache.HeaderStoreImpl;
import cache.ImpressionTrackerImpl;
import adn.cache.PassthroughFileCache;
import adn.cache.PrefsKeyedFileCache;
import adn.cache.RemoteConfigFetcher;
import adn.cache.RemoteEventUploader;
import cache.ResponseCacheImpl;
import adn.cache.ScriptCacheConfig;
import adn.cache.SdkSessionTracker;
import cache.TimerImpl;
import cache.TokenCodecImpl;

import core.AdSignalsCollector;
import core.AssetDownloadMetricsRepository;
import core.AssetProvider;
import core.BidTokenProvider;
import core.DeviceMetricsRepository;
import core.EventSender;
import core.FileCache;
import core.ImpressionTracker;
import core.RemoteConfigSource;
import core.ResponseCache;
import core.SdkSessionRepository;
import core.Timer;
import core.TokenCodec;
import core.TrackingScriptProvider;

import common.AdDataProvider;
import common.AdDataProviderImpl;
import common.JsonConverter;

import di.AppComponentHolder;

import network.NetworkStatusService;

import app.config.InitConfig;

/**
 * 核心业务服务能力的实现类
 */

public final class ServiceRegistryImpl implements ServiceRegistry {
    /**
     * All holders use Kotlin's default synchronized lazy mode. The static method references keep
     * each factory free of any reference to this instance.
     */
    private final Lazy<AssetDownloadMetricsImpl> assetDownloadMetrics = LazyKt.lazy(ServiceRegistryImpl::createAssetDownloadMetrics);
    private final Lazy<DeviceStatusProvider> deviceStatusProvider = LazyKt.lazy(ServiceRegistryImpl::createDeviceStatusProvider);
    private final Lazy<EvrovelDetector> evrovelDetector = LazyKt.lazy(ServiceRegistryImpl::createEvrovelDetector);
    private final Lazy<FileCacheRepository> fileCache = LazyKt.lazy(ServiceRegistryImpl::createFileCache);
    /**
     * One of two AdAssetProvider holders; adAssetProvider below is the other. They differ only in
     * cache wrapper and asset name and share the holder's file cache and file loader.
     */
    private final Lazy<AdAssetProvider> playableAssetProvider = LazyKt.lazy(ServiceRegistryImpl::createPlayableAssetProvider);
    private final Lazy<ImpressionTrackerImpl> impressionTracker = LazyKt.lazy(ServiceRegistryImpl::createImpressionTracker);
    private final Lazy<SdkSessionTracker> sessionTracker = LazyKt.lazy(ServiceRegistryImpl::createSessionTracker);
    private final Lazy<AdDataProviderImpl> dataProvider = LazyKt.lazy(ServiceRegistryImpl::createDataProvider);
    private final Lazy<AssetCacheStore> assetCacheStore = LazyKt.lazy(ServiceRegistryImpl::createAssetCacheStore);
    /**
     * Backs getPrivacyRepository.
     */
    private final Lazy<TimerImpl> timer = LazyKt.lazy(ServiceRegistryImpl::createTimer);
    private final Lazy<ResponseCacheImpl> responseCache = LazyKt.lazy(ServiceRegistryImpl::createResponseCache);
    private final Lazy<HeaderStoreImpl> headerStore = LazyKt.lazy(ServiceRegistryImpl::createHeaderStore);
    /**
     * Backs getConfigFetcher.
     */
    private final Lazy<RemoteConfigFetcher> remoteConfigFetcher = LazyKt.lazy(ServiceRegistryImpl::createRemoteConfigFetcher);
    private final Lazy<JsonConverter> jsonConverter = LazyKt.lazy(ServiceRegistryImpl::createJsonConverter);
    private final Lazy<TokenCodecImpl> tokenCodec = LazyKt.lazy(ServiceRegistryImpl::createTokenCodec);
    private final Lazy<AdAssetProvider> adAssetProvider = LazyKt.lazy(ServiceRegistryImpl::createAdAssetProvider);
    private final Lazy<EventSenderImpl> eventSender = LazyKt.lazy(ServiceRegistryImpl::createEventSender);
    /**
     * Backs getEventUploader.
     */
    private final Lazy<RemoteEventUploader> remoteEventUploader = LazyKt.lazy(ServiceRegistryImpl::createRemoteEventUploader);
    /**
     * Only this holder takes self, because it needs the private EvrovelDetector and TokenCodec that
     * the registry interface does not expose.
     */
    private final Lazy<BidTokenRepository> bidTokenProvider = LazyKt.lazy(() -> createBidTokenProvider(this));

    private static final AdAssetProvider createAdAssetProvider() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // The second argument is 86,400,000 ms (one day) × 7 = 604,800,000 ms, seven days. This
        // instance serves getOmsdkScript.
        return new AdAssetProvider(appComponent.getFileCache(), appComponent.getFileLoader(), new PassthroughFileCache(appComponent.getFileCache(), 86400000L * 7), "omsdk-v1.js");
    }

    /**
     * The session repository comes through the holder, and so does the shared
     * PublisherSignalsEventFactory, which asks the holder for the session repository again. When
     * the holder delegates to this registry, both receive the same SdkSessionTracker, because the
     * first request already built it.
     */
    private static final AssetCacheStore createAssetCacheStore() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        return new AssetCacheStore(appComponent.getSessionRepository(), appComponent.getViewFactory(), SharedFactories.getHttpFactory());
    }

    /**
     * Needs no arguments. The same object is reached by the connection pool in
     * NetworkComponentImpl and by the bid token repository whenever both go through this registry.
     */
    private static final AssetDownloadMetricsImpl createAssetDownloadMetrics() {
        return new AssetDownloadMetricsImpl();
    }

    /**
     * Gathers twelve dependencies. EvrovelDetector and TokenCodec come from this instance; the rest
     * come from the app component in the holder or from the static shared holders.
     */
    private static final BidTokenRepository createBidTokenProvider(ServiceRegistryImpl self) {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        AdvertisingIdsDataSource advertisingIds = appComponent.getAdvertisingIds();
        DeviceInfo deviceInfo = appComponent.getDeviceInfo();
        AppInfoDataSource appInfo = appComponent.getAppInfo();
        // The session and the SdkState behind initConfig come from static SharedComponents, so
        // they are the same process-wide objects CachedPayloadStore and TimerImpl receive,
        // whichever registry instance builds this.
        PublisherSignalsDataSource session = SharedComponents.getSession();
        PrivacyDataSource privacy = appComponent.getPrivacy();
        EvrovelDetector evrovelDetector = self.getEvrovelDetector();
        // getConfig is called once, at build time; the repository holds whatever object it
        // returned then, not the SdkState itself.
        InitConfig initConfig = SharedComponents.getTracking().getConfig();
        SdkSessionRepository sdkSessionRepository = appComponent.getSessionRepository();
        AssetDownloadMetricsRepository assetDownloadMetricsRepository = appComponent.getAssetDownloadMetrics();
        DeviceMetricsRepository deviceMetricsRepository = appComponent.getDeviceMetrics();
        NetworkStatusService networkStatusService = appComponent.getNetworkStatusService();
        TokenCodec tokenCodec = self.getTokenCodec();
        // The argument order differs from the locals: networkStatusService comes before the
        // session, metrics and codec arguments. Any change to the constructor must follow this
        // call, not the order of the declarations.
        return new BidTokenRepository(advertisingIds, deviceInfo, appInfo, session, privacy, evrovelDetector, initConfig, networkStatusService, sdkSessionRepository, assetDownloadMetricsRepository, deviceMetricsRepository, tokenCodec);
    }

    /**
     * Backs getDeviceMetrics and needs only the holder's Context.
     */
    private static final DeviceStatusProvider createDeviceStatusProvider() {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new DeviceStatusProvider(androidDependencies.getContext());
    }

    private static final EventSenderImpl createEventSender() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // getBidTokenProvider builds the bid token repository, so building the event sender also
        // builds all twelve of its dependencies. The AdUrlBuilder is private to this sender.
        return new EventSenderImpl(appComponent.getRemoteFetcher(), new AdUrlBuilder(appComponent.getDeviceInfo(), appComponent.getAppInfo(), appComponent.getPrivacy()), appComponent.getDataConverter(), appComponent.getBidTokenProvider());
    }

    private static final FileCacheRepository createFileCache() {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new FileCacheRepository(androidDependencies.getContext());
    }

    private static final HeaderStoreImpl createHeaderStore() {
        ServiceRegistry serviceRegistry = AppComponentHolder.INSTANCE.get();
        // getConfigFetcher is the RemoteConfigFetcher and getPlayableBridgeScript the playable bridge
        // provider, so building this store first builds both.
        return new HeaderStoreImpl(serviceRegistry.getConfigFetcher(), serviceRegistry.getPlayableBridgeScript());
    }

    private static final ImpressionTrackerImpl createImpressionTracker() {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new ImpressionTrackerImpl(androidDependencies.getContext());
    }

    private static final AdDataProviderImpl createDataProvider() {
        return new AdDataProviderImpl();
    }

    private static final EvrovelDetector createEvrovelDetector() {
        return new EvrovelDetector();
    }

    /**
     * Private accessor; in the shown code only createBidTokenProvider reads it.
     */
    private EvrovelDetector getEvrovelDetector() {
        return this.evrovelDetector.getValue();
    }

    private static final AdAssetProvider createPlayableAssetProvider() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // Uses a preferences-backed cache config instead of the fixed interval given to the omsdk
        // provider. Served by getPlayableBridgeScript.
        return new AdAssetProvider(appComponent.getFileCache(), appComponent.getFileLoader(),
                new PrefsKeyedFileCache(appComponent.getFileCache(), appComponent.getPreferences(), new ScriptCacheConfig("playable_bridge.js", "sdk_playable_bridge_script_url_md5")),
                "playable-bridge-v1.1.0.js");
    }

    /**
     * Needs only the remote fetcher, so building it pulls in no other registry service.
     */
    private static final RemoteEventUploader createRemoteEventUploader() {
        CoreServiceProvider coreServiceProvider = AppComponentHolder.INSTANCE.get();
        return new RemoteEventUploader(coreServiceProvider.getRemoteFetcher());
    }

    private static final RemoteConfigFetcher createRemoteConfigFetcher() {
        // Five of the six arguments come from the CoreServiceProvider side of the holder; only the
        // last comes from the registry side.
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // getPrivacyRepository builds TimerImpl, which needs the privacy source, the shared SdkState and the
        // data provider.
        return new RemoteConfigFetcher(appComponent.getRemoteFetcher(), appComponent.getRemoteConfigStore(), appComponent.getAppInfo(), appComponent.getDeviceInfo(), appComponent.getAdvertisingIds(), appComponent.getPrivacyRepository());
    }

    private static final SdkSessionTracker createSessionTracker() {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        // The shared ConfigDataSourceAdapter wraps the process-wide SdkState, so this tracker and
        // every DefaultConfig work over one adapter.
        return new SdkSessionTracker(androidDependencies.getPreferences(), SharedFactories.getResponseFactory());
    }

    private static final JsonConverter createJsonConverter() {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        // Wraps the holder's Json. NetworkComponentImpl builds its own JsonConverter for the
        // AdResponseHandler, so this is not the only converter.
        return new JsonConverter(androidDependencies.getJson());
    }

    private static final TimerImpl createTimer() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // Combines the holder's privacy source, the process-wide SdkState and the registry-side
        // data provider.
        return new TimerImpl(appComponent.getPrivacy(), SharedComponents.getTracking(), appComponent.getDataProvider());
    }

    private static final ResponseCacheImpl createResponseCache() {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        // Backed only by the holder's preferences.
        return new ResponseCacheImpl(androidDependencies.getPreferences());
    }

    private static final TokenCodecImpl createTokenCodec() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // Combines a fresh AdnDataConverter, the shared SecureRandomSource from getRandom and the
        // view-side diagnostic reporter.
        return new TokenCodecImpl(new AdnDataConverter(), appComponent.getRandom(), appComponent.getDiagnosticReporter());
    }

    private TokenCodec getTokenCodec() {
        return this.tokenCodec.getValue();
    }

    @Override
    public DeviceMetricsRepository getDeviceMetrics() {
        return this.deviceStatusProvider.getValue();
    }

    @Override
    public AssetDownloadMetricsRepository getAssetDownloadMetrics() {
        return this.assetDownloadMetrics.getValue();
    }

    @Override
    public AssetCacheStore getAssetCacheStore() {
        return this.assetCacheStore.getValue();
    }

    @Override
    public EventSender getEventSender() {
        return this.eventSender.getValue();
    }

    @Override
    public AssetProvider getPlayableBridgeScript() {
        return this.playableAssetProvider.getValue();
    }

    @Override
    public SdkSessionRepository getSessionRepository() {
        return this.sessionTracker.getValue();
    }

    @Override
    public JsonConverter getDataConverter() {
        return this.jsonConverter.getValue();
    }

    @Override
    public AdDataProvider getDataProvider() {
        return this.dataProvider.getValue();
    }

    @Override
    public ImpressionTracker getImpressionTracker() {
        return this.impressionTracker.getValue();
    }

    @Override
    public Timer getPrivacyRepository() {
        return this.timer.getValue();
    }

    @Override
    public FileCache getFileCache() {
        return this.fileCache.getValue();
    }

    /**
     * Returns the RemoteConfigFetcher under the AdSignalsCollector type.
     */
    @Override
    public AdSignalsCollector getConfigFetcher() {
        return this.remoteConfigFetcher.getValue();
    }

    @Override
    public ResponseCache getResponseCache() {
        return this.responseCache.getValue();
    }

    @Override
    public TrackingScriptProvider getHeaderStore() {
        return this.headerStore.getValue();
    }

    @Override
    public RemoteConfigSource getEventUploader() {
        return this.remoteEventUploader.getValue();
    }

    @Override
    public AssetProvider getOmsdkScript() {
        return this.adAssetProvider.getValue();
    }

    @Override
    public BidTokenProvider getBidTokenProvider() {
        // Returns the BidTokenRepository, the only service here whose factory is handed this
        // instance.
        return this.bidTokenProvider.getValue();
    }
}
