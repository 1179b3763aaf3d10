package app.privacy

import app.device.AdvertisingIds

/**
 * The advertising-id authorization as a bid token reports it, in App Tracking Transparency's
 * numbers: 0 not determined (no ids), 2 denied (ad tracking limited), 3 authorized.
 */
object IdfaStatusHelper {
    fun status(ids: AdvertisingIds?): Int = when (ids?.limitAdTracking) {
        null -> 0
        true -> 2
        false -> 3
    }
}
