package com.moloco.sdk.internal.services.usertracker;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for managing user tracking and associated data.
 */
public interface UserTracker {

    /**
     * Tracks a user identified by the provided sdkKey.
     *
     * @param sdkKey   A unique identifier used to track the user.
     * @param callback Continuation of the suspending call
     */
    @Nullable
    Object trackUser(@NotNull String sdkKey, @NotNull Continuation<? super Object> callback);


    /**
     * Loads user-specific data.
     *
     * @param callback Continuation of the suspending call
     */
    @Nullable
    Object loadUserData(@NotNull Continuation<? super Object> callback);


    /**
     * Saves user-specific data.
     *
     * @param callback Continuation of the suspending call
     */
    @Nullable
    Object saveUserData(@NotNull Continuation<? super Object> callback);
}
