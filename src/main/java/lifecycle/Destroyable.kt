package lifecycle

/** Something that holds views, players or sessions until it is destroyed. */
interface Destroyable {
    fun destroy()
}
