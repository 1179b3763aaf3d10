package ads.action

/** What the close control of a scene does and how it counts down. */
enum class EndCardAction {
    CountdownWithClose,
    ProgressbarWithClose,
    SimpleCross,
    GoToStore,
}
