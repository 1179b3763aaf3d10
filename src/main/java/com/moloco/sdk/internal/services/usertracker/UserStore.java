package com.moloco.sdk.internal.services.usertracker;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The UserStore interface provides methods to manage user-related data.
 */
public interface UserStore {

    /**
     * Reads the user data.
     *
     * @param callback Continuation of the suspending call
     */
    @Nullable
    Object readUserData(@NotNull Continuation<? super Object> callback);

    /**
     * Suspending call; the continuation resumes once clearing finishes, and the result may be
     * null.
     */
    @Nullable
    Object clearUserData(@NotNull Continuation<? super Object> callback);
}
