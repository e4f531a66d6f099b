/*
 * Renders three fixed row-slot labels, each passing an escaped literal through tr into Text; as
 * vals of a singleton object they are created once and shared by every caller.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * Shared composable lambdas used by DisplayPairingPane for button labels.
 */
internal object ComposableSingletonsDisplayPairingPaneKt {
  internal val keypadConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u062A\u0645"))
  }

  internal val keypadCancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u0625\u0644\u063A\u0627\u0621"))
  }

  internal val keypadBackspaceLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u062D\u0630\u0641"))
  }
}
