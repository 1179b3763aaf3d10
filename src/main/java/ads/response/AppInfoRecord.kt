package ads.response

/** An app as a response names it. */
interface AppInfoRecord {
    val id: String?
    val version: String?
    val name: String?
}
