/*
 * Holds process-wide factories in static fields: an eagerly built LogSinkImpl, typed as
 * PayloadParser, and three lazy values. The request factory, a CachedPayloadStore, combines the
 * shared PublisherSignalsDataSource with that log sink. The response factory wraps the shared
 * SdkState. Neither reads AppComponentHolder. The http factory is the only one here that does, for
 * the session repository, and it reuses the request factory.
 */
package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import adn.cache.CachedPayloadStore;
import adn.cache.ConfigDataSourceAdapter;

import common.LogSinkImpl;

import di.AppComponentHolder;

import app.parsing.PayloadParser;

import app.telemetry.PublisherSignalsEventFactory;

public abstract class SharedFactories {
    /**
     * Built when the class initializes; createRequestFactory passes this same object to the
     * CachedPayloadStore.
     */
    private static final PayloadParser logSink = new LogSinkImpl();
    private static final Lazy<PublisherSignalsEventFactory> httpFactory = LazyKt.lazy(SharedFactories::createHttpFactory);
    private static final Lazy<CachedPayloadStore> requestFactory = LazyKt.lazy(SharedFactories::createRequestFactory);
    private static final Lazy<ConfigDataSourceAdapter> responseFactory = LazyKt.lazy(SharedFactories::createResponseFactory);

    public static final PublisherSignalsEventFactory getHttpFactory() {
        return httpFactory.getValue();
    }

    public static final PayloadParser getLogSink() {
        return logSink;
    }

    public static final CachedPayloadStore getRequestFactory() {
        return requestFactory.getValue();
    }

    public static final ConfigDataSourceAdapter getResponseFactory() {
        return responseFactory.getValue();
    }

    private static final PublisherSignalsEventFactory createHttpFactory() {
        ServiceRegistry serviceRegistry = AppComponentHolder.INSTANCE.get();
        // Calling getRequestFactory here builds the request factory first if it does not yet
        // exist.
        return new PublisherSignalsEventFactory(getRequestFactory(), serviceRegistry.getSessionRepository());
    }

    private static final CachedPayloadStore createRequestFactory() {
        return new CachedPayloadStore(SharedComponents.getSession(), getLogSink());
    }

    private static final ConfigDataSourceAdapter createResponseFactory() {
        return new ConfigDataSourceAdapter(SharedComponents.getTracking());
    }
}
