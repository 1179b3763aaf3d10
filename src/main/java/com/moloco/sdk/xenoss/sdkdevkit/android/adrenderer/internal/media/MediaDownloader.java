/*
 * Declares a suspending download of media into a file, plus plain checks that delete a file and
 * test whether it is cached. DefaultImpls supplies the call used when progressListener is left at
 * its default.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import java.io.File;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.stream.MediaStreamListener;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MediaDownloader {
    @Nullable
    Object downloadMedia(@NotNull String sourceUrl, @NotNull File destinationFile, @NotNull String traceId, @Nullable MediaStreamListener progressListener, @NotNull Continuation<? super Object> continuation);

    boolean deleteMedia(@NotNull File file);

    boolean isMediaCached(@NotNull File file);

    // Applies the default value of progressListener when bit 8 of the mask is set.
    final class DefaultImpls {
        /**
         * A non-null handler throws UnsupportedOperationException. Otherwise mask 8 passes null as
         * progressListener and mask 0 passes the given one; other mask bits do not change the
         * call.
         */
        public static Object downloadMedia$default(MediaDownloader downloader, String sourceUrl, File destinationFile, String traceId, MediaStreamListener progressListener, Continuation<? super Object> continuation, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: downloadMedia");
            }
            return downloader.downloadMedia(sourceUrl, destinationFile, traceId, (mask & 8) != 0 ? null : progressListener, continuation);
        }
    }
}
