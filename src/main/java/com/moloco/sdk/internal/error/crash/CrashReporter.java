/*
 * Declares one suspending report call that takes only a continuation and returns a nullable
 * result.
 */
package com.moloco.sdk.internal.error.crash;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CrashReporter {

    @Nullable
    Object report(@NotNull Continuation<? super Object> continuation);
}
