/*
 * Asks updates for a release that fits this device, then publishes that release and a localized
 * status message into Compose state.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableState
import sa.zalmetra.shared.tr

internal suspend fun checkForUpdates(
    updates: CompanionUpdates,
    updateReady: MutableState<Boolean>,
    available: MutableState<CompanionRelease?>,
    updateMsg: MutableState<String>
) {
    // Cleared before the suspending check, so an earlier download is no longer flagged ready.
    updateReady.value = false
    available.value = updates.check()
    // Null means no release fits this device.
    updateMsg.value =
        if (available.value == null) tr("لا يوجد تحديث مناسب لهذا الجهاز") else ""
}
