package ads.creative

/** The screen orientation a fullscreen ad asks for. */
enum class Orientation {
    Portrait,
    Landscape,
}
