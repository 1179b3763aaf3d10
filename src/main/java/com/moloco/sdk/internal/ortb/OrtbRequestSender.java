package com.moloco.sdk.internal.ortb;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for sending ORTB (OpenRTB) requests.
 */
public interface OrtbRequestSender {

    /**
     * Sends an OpenRTB request.
     *
     * @param endpoint the endpoint of the request
     * @param continuation object used to resume the coroutine's execution once the operation is complete.
     * @return the response to the ORTB request, or null
     */
    @Nullable
    Object send(@NotNull String endpoint, @NotNull Continuation<? super Object> continuation);
}
