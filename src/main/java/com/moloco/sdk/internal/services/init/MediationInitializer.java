/*
 * Declares one suspending initialize call that accepts a null MediationInfo. A 3000L timeout
 * constant is exposed both on the interface and on its Companion.
 */
package com.moloco.sdk.internal.services.init;

import com.moloco.sdk.publisher.MediationInfo;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstraction for initializing mediation.
 */
public interface MediationInitializer {
    /**
     * Interface fields are implicitly public static final; Companion repeats the same value, so
     * both must change together.
     */
    long TIMEOUT_MS = 3000L;

    /**
     * Refers to the single Companion.INSTANCE.
     */
    @NotNull
    Companion COMPANION = Companion.INSTANCE;

    @Nullable
    Object initialize(@NotNull String sdkKey, @Nullable MediationInfo mediationInfo, @NotNull Continuation<? super Object> continuation);

    final class Companion {
        public static final long TIMEOUT_MS = 3000L;
        public static final Companion INSTANCE = new Companion();
    }
}
