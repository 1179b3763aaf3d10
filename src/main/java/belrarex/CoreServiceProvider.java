package belrarex;

import app.device.AdvertisingIdsDataSource;
import app.device.AppInfoDataSource;
import app.device.DeviceInfo;
import app.device.PrivacyDataSource;
import app.device.RemoteConfigStore;
import device.SecureRandomSource;

import remote.RemoteFetcher;

/**
 * 核心服务能力
 */

public interface CoreServiceProvider {
    /** 返回广告标识符数据源。 */
    AdvertisingIdsDataSource getAdvertisingIds();

    /** 返回设备信息。 */
    DeviceInfo getDeviceInfo();

    /** 返回应用信息数据源。 */
    AppInfoDataSource getAppInfo();

    /** 返回隐私数据提供方。 */
    PrivacyDataSource getPrivacy();

    /** 返回远端配置存储。 */
    RemoteConfigStore getRemoteConfigStore();

    /** 返回远端获取器。 */
    RemoteFetcher getRemoteFetcher();

    /** 返回安全随机数源。 */
    SecureRandomSource getRandom();
}
