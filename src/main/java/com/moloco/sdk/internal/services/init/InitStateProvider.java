/*
 * Suspending calls to fetch or run init, plus a plain getter for the init response.
 */
package com.moloco.sdk.internal.services.init;

import androidx.annotation.VisibleForTesting;

import com.moloco.sdk.Init;
import com.moloco.sdk.publisher.MediationInfo;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to SDK initialization state and related operations.
 */
public interface InitStateProvider {

    @VisibleForTesting
    @Nullable
    Object fetchInit(@NotNull Continuation<? super Object> continuation);

    /**
     * Not suspending, and may return null.
     */
    @Nullable
    Init.SDKInitResponse getInitResponse();

    @Nullable
    Object runInit(@NotNull String sdkKey, @NotNull MediationInfo mediationInfo, @NotNull Continuation<? super Object> continuation);
}
