package com.moloco.sdk.internal.bidtoken;

import com.moloco.sdk.internal.scheduling.DispatcherProviderKt;

import kotlinx.coroutines.CoroutineDispatcher;

import org.jetbrains.annotations.NotNull;

/**
 * BidTokenDispatchers provides the dispatcher used for bid token-related asynchronous operations.
 */
public final class BidTokenDispatchers {

    /**
     * A dispatcher for I/O operations, taken from the IO dispatcher of the scheduling provider.
     */
    @NotNull
    public static final CoroutineDispatcher ioDispatcher;

    /**
     * Retrieves the IO dispatcher instance used for handling I/O operations.
     *
     * @return the IO dispatcher
     */
    public static final CoroutineDispatcher getIoDispatcher() {
        return ioDispatcher;
    }

    static {
        // Resolved once when the class is first loaded, so later changes to the dispatcher
        // provider never reach this field.
        ioDispatcher = DispatcherProviderKt.getDispatcherProvider().getIo();
    }
}
