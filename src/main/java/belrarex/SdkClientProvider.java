package belrarex;

import network.NetworkStatusService;

/**
 * 网络状态客户端能力
 */

public interface SdkClientProvider {
    /** 提供网络状态服务实例。 */
    NetworkStatusService getNetworkStatusService();
}
