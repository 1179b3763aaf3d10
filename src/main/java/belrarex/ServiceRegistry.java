/*
 * Declares the registry of business services, each returned through an interface type.
 * ServiceRegistryImpl backs every method with a lazily built object, so repeated calls there
 * return one instance. Several names differ from their return types: getPrivacyRepository gives a
 * Timer, getConfigFetcher an AdSignalsCollector, getHeaderStore a TrackingScriptProvider and
 * getEventUploader a RemoteConfigSource.
 */
package belrarex;

import cache.AssetCacheStore;

import core.AdSignalsCollector;
import core.AssetProvider;
import core.AssetDownloadMetricsRepository;
import core.BidTokenProvider;
import core.DeviceMetricsRepository;
import core.EventSender;
import core.FileCache;
import core.ImpressionTracker;
import core.RemoteConfigSource;
import core.ResponseCache;
import core.SdkSessionRepository;
import core.Timer;
import core.TrackingScriptProvider;

import common.AdDataProvider;
import common.JsonConverter;

/**
 * 核心业务服务能力
 */

public interface ServiceRegistry {
    /** 提供设备指标仓库。 */
    DeviceMetricsRepository getDeviceMetrics();

    /** 提供资源下载指标仓库。 */
    AssetDownloadMetricsRepository getAssetDownloadMetrics();

    /** 提供资源缓存存储。 */
    AssetCacheStore getAssetCacheStore();

    /** 提供广告事件上报发送能力。 */
    EventSender getEventSender();

    /** 提供 playable bridge 脚本资源。 */
    AssetProvider getPlayableBridgeScript();

    /** 提供 SDK 会话仓库。 */
    SdkSessionRepository getSessionRepository();

    /** 提供 JSON 转换能力。 */
    JsonConverter getDataConverter();

    /** 提供广告数据提供方。 */
    AdDataProvider getDataProvider();

    /** 提供广告曝光统计能力。 */
    ImpressionTracker getImpressionTracker();

    /**
     * ServiceRegistryImpl returns its TimerImpl here, and RemoteConfigFetcher is built with it.
     */
    Timer getPrivacyRepository();

    /** 提供文件缓存能力。 */
    FileCache getFileCache();

    /** 提供广告信号收集能力。 */
    AdSignalsCollector getConfigFetcher();

    /** 提供响应缓存能力。 */
    ResponseCache getResponseCache();

    /** 提供追踪脚本。 */
    TrackingScriptProvider getHeaderStore();

    /** 提供远端配置源。 */
    RemoteConfigSource getEventUploader();

    /** 提供 omsdk 脚本资源。 */
    AssetProvider getOmsdkScript();

    /** 提供竞价令牌。 */
    BidTokenProvider getBidTokenProvider();
}
