package layout

/** The screen corner a control sits in. */
enum class Corner {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}
