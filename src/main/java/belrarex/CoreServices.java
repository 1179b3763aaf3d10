package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.device.AdvertisingIdsDataSource;
import app.device.AppInfoDataSource;
import app.device.DeviceInfo;
import app.device.PrivacyDataSource;
import app.device.RemoteConfigStore;
import device.SecureRandomSource;

import di.AppComponentHolder;

import remote.RemoteFetcher;

import java.security.SecureRandom;

/**
 * 应用级核心服务实现
 */

public final class CoreServices implements CoreServiceProvider {
    // 广告标识符数据源
    private final Lazy<AdvertisingIdsDataSource> appInfo = LazyKt.lazy(() -> {
        // Each lazy reads the app component from the holder only on first access, so the holder
        // must be set before any getter here is called. The built value is reused afterwards.
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new AdvertisingIdsDataSource(androidDependencies.getContext());
    });
    // 设备信息
    private final Lazy<DeviceInfo> storage = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new DeviceInfo(androidDependencies.getContext());
    });
    // 应用信息数据源
    private final Lazy<AppInfoDataSource> deviceInfo = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new AppInfoDataSource(androidDependencies.getContext());
    });
    // 远端配置存储
    private final Lazy<RemoteConfigStore> requestBuilder = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new RemoteConfigStore(androidDependencies.getPreferences(), androidDependencies.getJson());
    });
    // 隐私数据提供方
    private final Lazy<PrivacyDataSource> httpClient = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new PrivacyDataSource(androidDependencies.getPreferences());
    });
    // 远端获取器
    private final Lazy<RemoteFetcher> eventTracker = LazyKt.lazy(() -> {
        // Read as AnalyticsComponent. The tracker is fetched once and handed to the fetcher.
        AnalyticsComponent analyticsAppComponent = AppComponentHolder.INSTANCE.get();
        return new RemoteFetcher(analyticsAppComponent.getHttpClient());
    });
    // 安全随机数源
    private final Lazy<SecureRandomSource> random = LazyKt.lazy(() -> new SecureRandomSource(new SecureRandom()));

    /**
     * Field names do not match types: storage holds DeviceInfo, httpClient the privacy source,
     * appInfo the advertising ids and deviceInfo the app info.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        return storage.getValue();
    }

    @Override
    public PrivacyDataSource getPrivacy() {
        return httpClient.getValue();
    }

    @Override
    public AdvertisingIdsDataSource getAdvertisingIds() {
        return appInfo.getValue();
    }

    @Override
    public RemoteConfigStore getRemoteConfigStore() {
        return requestBuilder.getValue();
    }

    @Override
    public AppInfoDataSource getAppInfo() {
        return deviceInfo.getValue();
    }

    @Override
    public RemoteFetcher getRemoteFetcher() {
        return eventTracker.getValue();
    }

    /**
     * One SecureRandom is created on the first call and shared by every later caller.
     */
    @Override
    public SecureRandomSource getRandom() {
        return random.getValue();
    }
}
