package belrarex;

import media.MediaConfig;

import core.MediaFactory;

/**
 * 媒体服务能力
 */

public interface MediaComponents {
    /** 返回 ExoPlayer 缓存源配置。 */
    MediaConfig getMediaConfig();

    /** 返回 ExoPlayer 数据源工厂。 */
    MediaFactory getMediaFactory();
}
