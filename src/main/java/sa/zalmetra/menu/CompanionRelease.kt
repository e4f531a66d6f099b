/*
 * One downloadable app release, as checked by the update rules.
 */
package sa.zalmetra.menu

data class CompanionRelease(
    val packageName: String,
    val version: Long,
    val name: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
    val url: String,
    val notes: String,
) {
    /** One release of one package. */
    val id: String get() = "$packageName:$version"
}
