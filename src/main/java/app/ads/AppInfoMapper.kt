/*
 * Maps an app info response record onto the AppInfoModel domain type.
 */
package app.ads

import ads.model.AppInfoModel
import ads.response.AppInfoRecord

internal object AppInfoMapper {
    fun AppInfoRecord.toAppInfo() = AppInfoModel(
        id = id,
        versionName = version,
        title = name,
    )
}
