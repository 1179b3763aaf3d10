package util

object ListUtils {
    /** The first list followed by the second; a null list counts as empty. */
    fun <T> mergeLists(first: List<T>?, second: List<T>?): List<T> = first.orEmpty() + second.orEmpty()

    /** Like [mergeLists], each URL kept once. */
    fun mergeErrorUrls(first: List<String>?, second: List<String>?): List<String> =
        mergeLists(first, second).distinct()
}
