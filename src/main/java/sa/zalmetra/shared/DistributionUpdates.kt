/*
 * Shows a store-updates notice and a button that passes the given context to
 * DistributionUpdates.openStore when tapped. DistributionUpdates tells whether a store installed
 * the app and opens its store page.
 */
package sa.zalmetra.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun PlayUpdatesControl(context: Context) {
    Text(tr("التحديثات متاحة عبر Google Play"))
    TextButton({ DistributionUpdates.openStore(context) }) { Text(tr("فتح Google Play")) }
}

/**
 * Updates come from the store when the store installed the app; only an app installed another way
 * may fetch and install its own updates.
 */
object DistributionUpdates {
    private const val STORE = "com.android.vending"

    @Suppress("DEPRECATION")
    fun localInstallerAllowed(context: Context): Boolean =
        context.packageManager.getInstallerPackageName(context.packageName) != STORE

    fun openStore(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
