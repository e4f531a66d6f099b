/*
 * Downloads the chosen release, then flags it ready and posts a localized message, but only if
 * download returns without throwing.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sa.zalmetra.shared.tr

internal suspend fun downloadUpdate(
    updates: CompanionUpdates,
    release: CompanionRelease,
    stillIdle: State<() -> Boolean>,
    updateReady: MutableState<Boolean>,
    updateMsg: MutableState<String>
) {
    // The lambda reads stillIdle.value on each call, so download always sees the latest idle
    // check.
    updates.download(release) { stillIdle.value() }
    updateReady.value = true
    updateMsg.value = tr("تم تنزيل التحديث والتحقق منه")
}
