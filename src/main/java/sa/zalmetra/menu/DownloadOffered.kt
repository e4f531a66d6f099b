/*
 * Downloads an offered release with the live idle check, then flags it ready and posts a localized
 * message, but only if no exception escapes.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.shared.tr

internal suspend fun downloadOffered(
    updates: CompanionUpdates,
    offered: CompanionRelease,
    stillIdle: State<() -> Boolean>,
    updateReady: MutableState<Boolean>,
    updateMsg: MutableState<String>
) {
    updates.download(offered) { stillIdle.value() }
    updateReady.value = true
    updateMsg.value = tr("تم تنزيل التحديث والتحقق منه")
}
