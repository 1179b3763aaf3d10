package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import common.JsonConverter;
import common.VastParser;

import adn.cache.AdRepository;
import cache.AdResponseHandler;
import cache.ConnectionPool;
import cache.ResponseReader;
import cache.RestClient;
import adn.cache.WrapperResolver;

import di.AppComponentHolder;

import media.MediaLoader;

import core.AdLoader;
import core.AsyncResolver;
import core.FileLoader;
import core.FrameSource;
import core.SessionSource;

import kotlinx.coroutines.Dispatchers;

/**
  * 网络能力的实现类
  */
public final class NetworkComponentImpl implements NetworkComponent {
    /**
     * Private getter names do not match what they return: getRestClient gives the MediaLoader and
     * getConnectionPoolImpl the VastParser.
     */
    private final Lazy<ConnectionPool> connectionPoolHolder = LazyKt.lazy(NetworkComponentImpl::createConnectionPool);
    private final Lazy<RestClient> backoffHolder = LazyKt.lazy(NetworkComponentImpl::createBackoff);
    /**
     * Holders that take this are built by static factories that call other holders. The graph has
     * no cycle; a factory that read back its own holder would re-enter it during construction.
     */
    private final Lazy<MediaLoader> routerHolder = LazyKt.lazy(() -> createRouterFor(this));
    private final Lazy<WrapperResolver> responseParserHolder = LazyKt.lazy(() -> createResponseParserFor(this));
    private final Lazy<adn.cache.AdLoader> networkClientHolder = LazyKt.lazy(() -> createNetworkClientFor(this));
    private final Lazy<ResponseReader> adapterHolder = LazyKt.lazy(() -> createAdapterFor(this));
    private final Lazy<AdRepository> retryPolicyHolder = LazyKt.lazy(() -> createRetryPolicyFor(this));
    private final Lazy<VastParser> restClientHolder = LazyKt.lazy(NetworkComponentImpl::createRestClient);
    private final Lazy<AdResponseHandler> connectionHolder = LazyKt.lazy(() -> createConnectionFor(this));

    private static final ConnectionPool createConnectionPool() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        return new ConnectionPool(appComponent.getRemoteFetcher(), appComponent.getFileCache(), appComponent.getAssetDownloadMetrics());
    }

    private static final RestClient createBackoff() {
        return new RestClient();
    }

    private static final AdRepository createRetryPolicyFor(NetworkComponentImpl self) {
        // Built on the WrapperResolver from getVastResolver and the AdRequestResolver from
        // getAdLoader, so the first call pulls in both chains.
        return new AdRepository(self.getVastResolver(), self.getAdLoader(), Dispatchers.getIO());
    }

    private static final adn.cache.AdLoader createNetworkClientFor(NetworkComponentImpl self) {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // getFileLoader comes from the holder, not self, so the pool belongs to whichever
        // NetworkComponent the app component exposes.
        return new adn.cache.AdLoader(appComponent.getFileLoader(), self.getAdapter(), appComponent.getHeaderStore());
    }

    private static final MediaLoader createRouterFor(NetworkComponentImpl self) {
        MediaComponents appComponent = AppComponentHolder.INSTANCE.get();
        RestClient backoff = self.getBackoff();
        return new MediaLoader(appComponent.getMediaConfig(), backoff);
    }

    private static final WrapperResolver createResponseParserFor(NetworkComponentImpl self) {
        CoreServiceProvider coreServiceProvider = AppComponentHolder.INSTANCE.get();
        VastParser restclient = self.getConnectionPoolImpl();
        return new WrapperResolver(restclient, coreServiceProvider.getRemoteFetcher());
    }

    private static final VastParser createRestClient() {
        return new VastParser();
    }

    /**
     * First use chains: ResponseReader needs getRestClient, which builds MediaLoader, which builds
     * RestClient through getBackoff.
     */
    private static final ResponseReader createAdapterFor(NetworkComponentImpl self) {
        NetworkComponent networkComponent = AppComponentHolder.INSTANCE.get();
        return new ResponseReader(networkComponent.getFileLoader(), self.getRestClient());
    }

    private static final AdResponseHandler createConnectionFor(NetworkComponentImpl self) {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // A new JsonConverter is made here rather than taking the registry's shared one.
        return new AdResponseHandler(new JsonConverter(appComponent.getJson()), appComponent.getVastResolver(), appComponent.getFileLoader(), self.getAdapter());
    }

    private RestClient getBackoff() {
        return this.backoffHolder.getValue();
    }

    private MediaLoader getRestClient() {
        return this.routerHolder.getValue();
    }

    private VastParser getConnectionPoolImpl() {
        return this.restClientHolder.getValue();
    }

    private ResponseReader getAdapter() {
        return this.adapterHolder.getValue();
    }

    @Override
    public FileLoader getFileLoader() {
        return this.connectionPoolHolder.getValue();
    }

    @Override
    public AsyncResolver getVastResolver() {
        return this.responseParserHolder.getValue();
    }

    @Override
    public FrameSource getNativeAdLoader() {
        return this.connectionHolder.getValue();
    }

    @Override
    public SessionSource getAdRepository() {
        return this.retryPolicyHolder.getValue();
    }

    @Override
    public AdLoader getAdLoader() {
        return this.networkClientHolder.getValue();
    }
}
