package com.moloco.sdk.internal.services.init;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Retries SDK init and waits between retries.
 */
public interface InitRetryPolicy {

    @Nullable
    Object retryInit(@NotNull SdkConfiguration sdkConfiguration, long sdkInitTimeout, @NotNull H4.e_2 continuation);

    /**
     * Suspending wait of millis milliseconds before the next retry attempt.
     */
    @Nullable
    Object waitBeforeRetry(long millis, @NotNull H4.e_2 continuation);
}
