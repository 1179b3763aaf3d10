package app.mraid

/** The MRAID placement type an ad is told (mraid.getPlacementType()). */
enum class PlacementType(val value: String) {
    Interstitial("interstitial"),
}
