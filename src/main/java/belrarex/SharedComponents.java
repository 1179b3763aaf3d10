/*
 * Holds two process-wide singletons in static lazy fields: one PublisherSignalsDataSource and one
 * SdkState, each built with no arguments on first access and never rebuilt. Neither factory reads
 * AppComponentHolder. The same SdkState reaches TimerImpl, ConfigDataSourceAdapter and the bid
 * token repository's InitConfig.
 */
package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.device.PublisherSignalsDataSource;
import app.device.SdkState;

public abstract class SharedComponents {
    private static final Lazy<PublisherSignalsDataSource> sessionHolder = LazyKt.lazy(SharedComponents::createSession);
    private static final Lazy<SdkState> trackingHolder = LazyKt.lazy(SharedComponents::createTracking);

    public static final PublisherSignalsDataSource getSession() {
        return sessionHolder.getValue();
    }

    public static final SdkState getTracking() {
        return trackingHolder.getValue();
    }

    private static final PublisherSignalsDataSource createSession() {
        return new PublisherSignalsDataSource();
    }

    private static final SdkState createTracking() {
        return new SdkState();
    }
}
