package core

/** The publisher signals sink: takes the publisher's events (JSON text) once it is initialized. */
interface ViewFactory {
    fun initialize()

    fun onEvent(eventJson: String)
}
