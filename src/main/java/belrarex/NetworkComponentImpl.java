/*
 * Builds the network services on demand. Each of the nine Kotlin lazy holders runs a static
 * factory once, on first getValue, and caches the result. Factories draw dependencies either from
 * this instance, passed as self, or from the app component in AppComponentHolder, so one public
 * call can set off a chain of builds across this class, CoreServices, MediaServices and
 * ServiceRegistryImpl. The RestClient, MediaLoader, VastParser and ResponseReader holders have
 * private getters and are reached only from other factories here.
 */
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
     * Each holder uses Kotlin's default synchronized lazy mode, so concurrent first calls build
     * one value and later calls return that same instance.
     */
    private final Lazy<ConnectionPool> connectionPoolHolder = LazyKt.lazy(NetworkComponentImpl::createConnectionPool);
    private final Lazy<RestClient> restClientHolder = LazyKt.lazy(NetworkComponentImpl::createRestClient);
    /**
     * These lambdas capture this because the factories are static and reach the private getters
     * only through self.
     */
    private final Lazy<MediaLoader> mediaLoaderHolder = LazyKt.lazy(() -> createMediaLoaderFor(this));
    private final Lazy<WrapperResolver> wrapperResolverHolder = LazyKt.lazy(() -> createWrapperResolverFor(this));
    /**
     * The class name is fully qualified because core.AdLoader is imported for getAdLoader's return
     * type; the adn.cache.AdLoader stored here is what that getter returns.
     */
    private final Lazy<adn.cache.AdLoader> adLoaderHolder = LazyKt.lazy(() -> createAdLoaderFor(this));
    private final Lazy<ResponseReader> responseReaderHolder = LazyKt.lazy(() -> createResponseReaderFor(this));
    private final Lazy<AdRepository> adRepositoryHolder = LazyKt.lazy(() -> createAdRepositoryFor(this));
    private final Lazy<VastParser> vastParserHolder = LazyKt.lazy(NetworkComponentImpl::createVastParser);
    private final Lazy<AdResponseHandler> adResponseHandlerHolder = LazyKt.lazy(() -> createAdResponseHandlerFor(this));

    /**
     * The pool is what getFileLoader returns; its remote fetcher, file cache and download metrics
     * all come from the holder's component, so those lazies are built first.
     */
    private static final ConnectionPool createConnectionPool() {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        return new ConnectionPool(appComponent.getRemoteFetcher(), appComponent.getFileCache(), appComponent.getAssetDownloadMetrics());
    }

    private static final RestClient createRestClient() {
        return new RestClient();
    }

    private static final AdRepository createAdRepositoryFor(NetworkComponentImpl self) {
        // Built on the WrapperResolver from getVastResolver and the AdRequestResolver from
        // getAdLoader, so the first call pulls in both chains.
        return new AdRepository(self.getVastResolver(), self.getAdLoader(), Dispatchers.getIO());
    }

    private static final adn.cache.AdLoader createAdLoaderFor(NetworkComponentImpl self) {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // getFileLoader comes from the holder, not self, so the pool belongs to whichever
        // NetworkComponent the app component exposes.
        return new adn.cache.AdLoader(appComponent.getFileLoader(), self.getResponseReader(), appComponent.getHeaderStore());
    }

    /**
     * Pairs the holder's MediaConfig with this instance's RestClient.
     */
    private static final MediaLoader createMediaLoaderFor(NetworkComponentImpl self) {
        MediaComponents appComponent = AppComponentHolder.INSTANCE.get();
        RestClient restClient = self.getRestClient();
        return new MediaLoader(appComponent.getMediaConfig(), restClient);
    }

    /**
     * The parser belongs to this instance, but the remote fetcher comes from the holder's
     * CoreServiceProvider side.
     */
    private static final WrapperResolver createWrapperResolverFor(NetworkComponentImpl self) {
        CoreServiceProvider coreServiceProvider = AppComponentHolder.INSTANCE.get();
        VastParser vastParser = self.getVastParser();
        return new WrapperResolver(vastParser, coreServiceProvider.getRemoteFetcher());
    }

    private static final VastParser createVastParser() {
        return new VastParser();
    }

    /**
     * First use chains: ResponseReader needs getMediaLoader, which builds MediaLoader, which builds
     * RestClient through getRestClient.
     */
    private static final ResponseReader createResponseReaderFor(NetworkComponentImpl self) {
        NetworkComponent networkComponent = AppComponentHolder.INSTANCE.get();
        return new ResponseReader(networkComponent.getFileLoader(), self.getMediaLoader());
    }

    /**
     * Mixes sources: the VAST resolver and file loader come through the holder, the response
     * reader from self. The new JsonConverter wraps the holder's Json and is a separate object
     * from ServiceRegistry.getDataConverter.
     */
    private static final AdResponseHandler createAdResponseHandlerFor(NetworkComponentImpl self) {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        return new AdResponseHandler(new JsonConverter(appComponent.getJson()), appComponent.getVastResolver(), appComponent.getFileLoader(), self.getResponseReader());
    }

    private RestClient getRestClient() {
        return this.restClientHolder.getValue();
    }

    private MediaLoader getMediaLoader() {
        return this.mediaLoaderHolder.getValue();
    }

    private VastParser getVastParser() {
        return this.vastParserHolder.getValue();
    }

    private ResponseReader getResponseReader() {
        return this.responseReaderHolder.getValue();
    }

    @Override
    public FileLoader getFileLoader() {
        return this.connectionPoolHolder.getValue();
    }

    @Override
    public AsyncResolver getVastResolver() {
        return this.wrapperResolverHolder.getValue();
    }

    /**
     * Returns the AdResponseHandler, not the AdLoader; both are built over this instance's single
     * ResponseReader.
     */
    @Override
    public FrameSource getNativeAdLoader() {
        return this.adResponseHandlerHolder.getValue();
    }

    @Override
    public SessionSource getAdRepository() {
        return this.adRepositoryHolder.getValue();
    }

    @Override
    public AdLoader getAdLoader() {
        return this.adLoaderHolder.getValue();
    }
}
