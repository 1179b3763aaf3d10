package tracking

import android.webkit.URLUtil

object TrackerValidation {
    /** Every tracker is an http(s) URL; an empty list is valid. */
    fun areValid(trackers: List<String>): Boolean = trackers.all { URLUtil.isNetworkUrl(it) }
}
