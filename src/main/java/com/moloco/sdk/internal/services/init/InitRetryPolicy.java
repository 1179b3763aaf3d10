/*
 * Two suspending calls, each taking a Continuation: retryInit takes the configuration and an init
 * timeout, and waitBeforeRetry takes a delay in milliseconds.
 */
package com.moloco.sdk.internal.services.init;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Retries SDK init and waits between retries.
 */
public interface InitRetryPolicy {

    @Nullable
    Object retryInit(@NotNull SdkConfiguration sdkConfiguration, long sdkInitTimeout, @NotNull Continuation<? super Object> continuation);

    @Nullable
    Object waitBeforeRetry(long millis, @NotNull Continuation<? super Object> continuation);
}
