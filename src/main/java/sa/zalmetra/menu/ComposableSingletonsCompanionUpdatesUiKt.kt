/*
 * Renders fixed labels: each val holds a composable lambda that passes an escaped string literal
 * through tr and shows the result with Text, except one that emits nothing. Because the lambdas
 * live in vals of a singleton object, each is built once when the object initializes and every
 * caller shares that same instance. Lambdas with a RowScope receiver fit row-shaped content slots
 * such as Material3 button content, while the receiverless ones fit plain composable slots.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * Shared composable lambdas used by CompanionUpdatesUi for dialog titles
 * and button labels.
 */
internal object ComposableSingletonsCompanionUpdatesUiKt {
  /**
   * Emits no UI at all, so any slot given this lambda stays empty.
   */
  internal val `lambda$-403011066`: @Composable () -> Unit = {
  }

  internal val `lambda$1737679430`: @Composable RowScope.() -> Unit = {
    Text(tr("\u062A\u062D\u062F\u064A\u062B \u0627\u0644\u0622\u0646"))
  }

  internal val `lambda$1126410372`: @Composable RowScope.() -> Unit = {
    Text(tr("\u0631\u0641\u0636 \u0627\u0644\u062A\u062D\u062F\u064A\u062B"))
  }

  internal val `lambda$-124175457`: @Composable () -> Unit = {
    Text(tr("\u062A\u062D\u062F\u064A\u062B \u062C\u062F\u064A\u062F \u0645\u062A\u0627\u062D"))
  }

  internal val `lambda$-763102521`: @Composable RowScope.() -> Unit = {
    Text(tr("\u0644\u0627\u062D\u0642\u064B\u0627"))
  }

  internal val `lambda$1670009888`: @Composable () -> Unit = {
    Text(tr("\u062A\u062D\u062F\u064A\u062B \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062C"))
  }

  internal val `lambda$1507793495`: @Composable RowScope.() -> Unit = {
    Text(tr("\u0627\u0644\u0628\u062D\u062B \u0639\u0646 \u062A\u062D\u062F\u064A\u062B \u0627\u0644\u0622\u0646"))
  }

  internal val `lambda$-660537927`: @Composable RowScope.() -> Unit = {
    Text(tr("\u062A\u0646\u0632\u064A\u0644 \u0648\u0641\u062D\u0635 \u0627\u0644\u062A\u062D\u062F\u064A\u062B"))
  }

  internal val `lambda$785745492`: @Composable RowScope.() -> Unit = {
    Text(tr("\u0628\u062F\u0621 \u0627\u0644\u062A\u062B\u0628\u064A\u062A \u0628\u0645\u0648\u0627\u0641\u0642\u062A\u0643"))
  }

  /**
   * Uses the same escaped literal as lambda$1670009888, but takes a RowScope receiver, so the text
   * can fill a row-based slot rather than a receiverless one.
   */
  internal val `lambda$-1889924412`: @Composable RowScope.() -> Unit = {
    Text(tr("\u062A\u062D\u062F\u064A\u062B \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062C"))
  }
}
