package com.moloco.sdk.internal.bidtoken;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encodes a given string.
 */
public interface BidTokenEncoder {

    /**
     * Encodes a given string.
     *
     * @param data the string to be encoded
     * @param continuation object used for suspending execution
     * @return the result of the encoding process
     */
    @Nullable
    Object encode(@NotNull String data, @NotNull Continuation<? super Object> continuation);
}
