package ads.creative

import tracking.TrackerValidation

fun ClickThroughTarget.isValid(): Boolean {
    val url = this.url

    // Whitespace-only urls count as missing, the same as null.
    val hasurl = !url.isNullOrBlank()

    // Trackers are only checked once the url is usable
    return hasurl && TrackerValidation.areValid(getClickTrackers())
}
