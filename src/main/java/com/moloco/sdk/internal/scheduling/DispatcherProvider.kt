package com.moloco.sdk.internal.scheduling

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers that the SDK's work runs on. */
class DispatcherProvider(val io: CoroutineDispatcher)

private val dispatcherProvider = DispatcherProvider(io = Dispatchers.IO)

fun getDispatcherProvider(): DispatcherProvider = dispatcherProvider
