/*
 * Renders a privacy policy button that tries to open the policy address in a viewer app. If the
 * launch fails, it shows the address as plain text so the user can type it into a browser.
 */
package sa.zalmetra.shared

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

@Composable
fun PrivacyPolicyLink(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The flag is remembered across recompositions, and each tap overwrites it, so a later
    // successful launch hides the fallback text again.
    var couldNotOpen by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        // The test tag lets UI tests find this button.
        TextButton(
            onClick = {
                couldNotOpen = runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy")),
                    )
                }.isFailure
            },
            modifier = Modifier.testTag("privacy-policy-link"),
        ) {
            Text(companionText("سياسة الخصوصية", "Privacy Policy"))
        }

        if (couldNotOpen) {
            Text(
                companionText(
                    "سياسة الخصوصية: vendor.example/privacy — افتح الرابط من متصفح متصل بالإنترنت.",
                    "Privacy policy: vendor.example/privacy — open this address in an internet browser.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
