package animation

/** How the touch bubble moves: not at all, floating up and down, or pulsing. */
enum class AdClickEvent {
    None,
    Float,
    Pulse,
}
