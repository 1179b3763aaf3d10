package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import di.AppComponentHolder;

import network.NetworkStatusService;
import network.NetworkStatusServiceImpl;

/**
  * 网络状态客户端能力的实现类
  */
public final class SdkClientProviderImpl implements SdkClientProvider {
    // 网络状态服务实例
    private final Lazy<NetworkStatusServiceImpl> networkStatusService = LazyKt.lazy(() -> {
        // Built on the first call from the holder's application context and reused after
        // that. Callers see only the interface type.
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        return new NetworkStatusServiceImpl(androidDependencies.getContext());
    });

    @Override
    public NetworkStatusService getNetworkStatusService() {
        return networkStatusService.getValue();
    }
}
