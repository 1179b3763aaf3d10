package com.moloco.sdk.internal.error.crash;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CrashReporter {

    /**
     * Suspending call; the result may be null.
     */
    @Nullable
    Object report(@NotNull H4.e_2 continuation);
}
