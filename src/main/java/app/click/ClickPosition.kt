package app.click

/** Where a tap landed on the scene, in pixels from its top left corner. */
class ClickPosition(private val x: Float, private val y: Float) {
    fun x(): Float = x

    fun y(): Float = y
}
