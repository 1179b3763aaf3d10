package di

import belrarex.AppComponent

/**
 * Holds the SDK's one [AppComponent]. SDK initialization creates it once through [getOrInit];
 * every part then reads it with [get], which fails while the SDK is not initialized.
 */
object AppComponentHolder {
    @Volatile
    private var component: AppComponent? = null

    fun get(): AppComponent = checkNotNull(component) { "The ad SDK is not initialized" }

    /** Returns the held component, creating it with [create] on the first call only. */
    @Synchronized
    fun getOrInit(create: () -> AppComponent): AppComponent = component ?: create().also { component = it }
}
