/*
 * An app's id, version name and title, each possibly null.
 */
package ads.model

data class AppInfoModel(val id: String?, val versionName: String?, val title: String?)
