/*
 * Renders two fixed labels by passing escaped literals through tr into Text; each lambda is
 * created once with the object and shared by all callers.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * Shared composable lambdas used by StaffHandoffScreen for a button label
 * and the empty-list item.
 */
internal object ComposableSingletonsStaffHandoffScreenKt {
  internal val `lambda$-325940882`: @Composable RowScope.() -> Unit = {
    Text(tr("\u0627\u0644\u0625\u0639\u062F\u0627\u062F\u0627\u062A"))
  }

  /**
   * Takes a LazyItemScope receiver, so it fits an item slot of a lazy list rather than a row-based
   * slot like the other lambda.
   */
  internal val `lambda$1830611902`: @Composable LazyItemScope.() -> Unit = {
    Text(tr("\u0644\u0627 \u062A\u0648\u062C\u062F \u0637\u0644\u0628\u0627\u062A \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629"))
  }
}
