/*
 * Shows a store-updates notice and a button that passes the given context to
 * DistributionUpdates.openStore when tapped.
 */
package sa.zalmetra.shared

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun PlayUpdatesControl(context: Context) {
    Text(tr("التحديثات متاحة عبر Google Play"))
    TextButton({ DistributionUpdates.openStore(context) }) { Text(tr("فتح Google Play")) }
}
