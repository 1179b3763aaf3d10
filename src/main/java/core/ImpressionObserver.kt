package core

/** Told once an ad's media has been shown: the moment its impression is due. */
interface ImpressionObserver {
    fun onImpression()
}
