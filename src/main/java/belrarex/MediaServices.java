/*
 * Provides playback dependencies through two lazy holders: a MediaConfig over an on-disk cache,
 * and a MediaFactoryImpl that combines HTTP and local-file source factories.
 */
package belrarex;

import kotlin.Lazy;
import kotlin.LazyKt;

import di.AppComponentHolder;

import media.HttpSourceFactory;
import media.LocalSourceFactory;
import media.MediaCache;
import media.MediaConfig;
import media.MediaFactoryImpl;

import core.MediaFactory;

import java.io.File;

/**
 * 媒体服务能力的实现类
 */

public final class MediaServices implements MediaComponents {
    // ExoPlayer 缓存源配置
    private final Lazy<MediaConfig> mediaConfigHolder = LazyKt.lazy(() -> {
        AndroidServices androidDependencies = AppComponentHolder.INSTANCE.get();
        // The directory sits under Context.getCacheDir, which Android may clear when storage runs
        // low.
        File videoCacheDir = new File(androidDependencies.getContext().getCacheDir(), "adn_exoplayer_cache");
        // The third argument is 100 × 1024 × 1024 = 104,857,600, computed as a long.
        MediaCache ApplicationWrapper = new MediaCache(androidDependencies.getContext(), videoCacheDir, 100L * 1024 * 1024);
        return new MediaConfig(ApplicationWrapper);
    });
    // ExoPlayer 数据源工厂
    private final Lazy<MediaFactoryImpl> mediaFactoryHolder = LazyKt.lazy(() -> {
        AppComponent appComponent = AppComponentHolder.INSTANCE.get();
        // The config is read through the holder, not this instance, so the HTTP factory gets the
        // MediaConfig of whichever MediaComponents the app component exposes.
        HttpSourceFactory factory = new HttpSourceFactory(appComponent.getContext(), appComponent.getMediaConfig());
        LocalSourceFactory absolutePathDataSourceFactory = new LocalSourceFactory(appComponent.getContext());
        return new MediaFactoryImpl(factory, absolutePathDataSourceFactory);
    });

    @Override
    public MediaConfig getMediaConfig() {
        return mediaConfigHolder.getValue();
    }

    @Override
    public MediaFactory getMediaFactory() {
        return mediaFactoryHolder.getValue();
    }
}
