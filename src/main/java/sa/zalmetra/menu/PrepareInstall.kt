/*
 * Gets the release file from beforeInstall, then either sends the user to this package's
 * unknown-sources setting or opens the system installer on the file through a FileProvider content
 * URI; the install branch also demands that the idle check passes right then.
 */
package sa.zalmetra.menu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import java.io.File
import sa.zalmetra.shared.tr

internal suspend fun prepareInstall(
    updates: CompanionUpdates,
    release: CompanionRelease,
    ctx: Context,
    stillIdle: State<() -> Boolean>,
    updateMsg: MutableState<String>
) {
    val file: File = updates.beforeInstall(release) { stillIdle.value() }
    // Without install permission no installer starts; after granting it, the user calls this
    // again, which repeats beforeInstall.
    if (!ctx.packageManager.canRequestPackageInstalls()) {
        // Ask the user to allow installs from this package, then tap again.
        ctx.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")
            )
        )
        updateMsg.value = tr("اسمح بالتثبيت ثم ارجع واضغط بدء التثبيت")
    } else {
        // The installer prompt is offered only now, at the last moment; a
        // request that is not idle blocks it.
        require(stillIdle.value()) { tr("أكمل الطلب الحالي قبل التحديث") }
        // The authority must match a FileProvider declared as the package name plus ".updates", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", file)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        updateMsg.value = tr("أكمل موافقة Android؛ يمكنك الإلغاء دون حذف التطبيق")
    }
}
