package com.moloco.sdk.acm.http;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a contract for handling HTTP requests.
 */
public interface HttpRequestHandler {

    /**
     * Handles an HTTP request.
     *
     * @param request the HTTP request parameters
     * @param block a lambda passed along with the request
     * @param continuation object used for asynchronous execution to allow suspending
     * @return the result of handling the HTTP request, or null
     */
    @Nullable
    Object handle(@NotNull HttpRequest request, @NotNull Function1 block, @NotNull Continuation<? super Object> continuation);
}
