/*
 * Supplies device, app, privacy, remote configuration, networking and randomness services, each
 * built once on first request by a Kotlin lazy holder and returned unchanged afterwards. Six of
 * the seven factories read the app component from AppComponentHolder at that moment, not when
 * CoreServices is constructed. The random source is the exception: it wraps a new SecureRandom and
 * needs nothing from the holder.
 */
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
    private final Lazy<AdvertisingIdsDataSource> advertisingIds = LazyKt.lazy(() -> {
        // The advertising IDs, device info and app info holders each need only the holder's
        // Context.
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new AdvertisingIdsDataSource(androidDependencies.getContext());
    });
    // 设备信息
    private final Lazy<DeviceInfo> deviceInfo = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new DeviceInfo(androidDependencies.getContext());
    });
    // 应用信息数据源
    private final Lazy<AppInfoDataSource> appInfo = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new AppInfoDataSource(androidDependencies.getContext());
    });
    // 远端配置存储
    private final Lazy<RemoteConfigStore> remoteConfigStore = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        // The config store and the privacy source share the holder's preferences; only the config
        // store also takes the shared Json.
        return new RemoteConfigStore(androidDependencies.getPreferences(), androidDependencies.getJson());
    });
    // 隐私数据提供方
    private final Lazy<PrivacyDataSource> privacy = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new PrivacyDataSource(androidDependencies.getPreferences());
    });
    // 远端获取器
    private final Lazy<RemoteFetcher> remoteFetcher = LazyKt.lazy(() -> {
        AnalyticsComponent analyticsAppComponent = AppComponentHolder.INSTANCE.get();
        // The fetcher wraps the holder's ktor HttpClient, so every RemoteFetcher user in the
        // document goes through that one client.
        return new RemoteFetcher(analyticsAppComponent.getHttpClient());
    });
    // 安全随机数源
    private final Lazy<SecureRandomSource> random = LazyKt.lazy(() -> new SecureRandomSource(new SecureRandom()));

    @Override
    public DeviceInfo getDeviceInfo() {
        // Kotlin's default lazy mode is synchronized, so concurrent first calls still build a
        // single DeviceInfo.
        return deviceInfo.getValue();
    }

    @Override
    public PrivacyDataSource getPrivacy() {
        return privacy.getValue();
    }

    @Override
    public AdvertisingIdsDataSource getAdvertisingIds() {
        return advertisingIds.getValue();
    }

    @Override
    public RemoteConfigStore getRemoteConfigStore() {
        return remoteConfigStore.getValue();
    }

    @Override
    public AppInfoDataSource getAppInfo() {
        return appInfo.getValue();
    }

    @Override
    public RemoteFetcher getRemoteFetcher() {
        return remoteFetcher.getValue();
    }

    @Override
    public SecureRandomSource getRandom() {
        return random.getValue();
    }
}
