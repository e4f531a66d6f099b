/*
 * Sends the trimmed host text to the client on the IO dispatcher, then writes a success or error
 * text into the message state.
 */
package sa.zalmetra.display

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.menu.MenuClient
import sa.zalmetra.shared.tr

suspend fun applyHostChange(client: MenuClient, hostState: MutableState<String>, messageState: MutableState<String>) {
    messageState.value = try {
        withContext(Dispatchers.IO) { client.changeHost(hostState.value.trim()) }
        tr("تم تحديث العنوان")
    } catch (error: Throwable) {
        // Uses a fixed fallback text when the error carries no message.
        error.message ?: tr("تعذر الاتصال بهذا العنوان")
    }
}
