/*
 * Each call builds a new DefaultConfig, but every one wraps the same process-wide
 * CachedPayloadStore and ConfigDataSourceAdapter held in SharedFactories.
 */
package belrarex;

import adn.cache.CachedPayloadStore;
import adn.cache.ConfigDataSourceAdapter;

import usecase.DefaultConfig;

public abstract class DefaultConfigFactory {
    /**
     * 创建默认配置。
     */
    public static final DefaultConfig createDefaultConfig() {
        CachedPayloadStore requestConfig = SharedFactories.getRequestFactory();
        ConfigDataSourceAdapter responseConfig = SharedFactories.getResponseFactory();
        return new DefaultConfig(requestConfig, responseConfig);
    }
}
