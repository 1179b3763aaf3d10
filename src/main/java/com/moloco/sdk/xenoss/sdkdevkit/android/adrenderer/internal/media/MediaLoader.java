/*
 * One suspending call loads media from a source URL into a destination file.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import java.io.File;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for loading media into desired destination.
 */
public interface MediaLoader {
    /**
     * Declares ErrorReporter as a checked exception that callers must handle.
     */
    @Nullable
    Object loadMedia(@NotNull String sourceUrl, @NotNull File destinationFile, @NotNull Continuation<? super Object> continuation) throws ErrorReporter;
}
