/*
 * Holds the composable blocks that make up the display screen's UI, each kept as a single shared
 * value. The root chain runs from themedApp through MenuTheme to directedApp, which provides a
 * layout direction, and then to displayApp, which draws DisplayApp. The remaining blocks are fixed
 * labels and messages, each passed through tr before Text shows it. Layout direction is decided
 * inside composition, so it follows AppLanguage.english at the time the block runs.
 */
package sa.zalmetra.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import sa.zalmetra.menu.MenuTheme
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

// Shared composable content blocks for the display screen.
object ComposableSingletonsDisplayActivityKt {
    // Root content: the app inside the menu theme.
    internal val themedApp: @Composable () -> Unit = { MenuTheme(directedApp) }

    /**
     * Innermost root block: DisplayApp runs under both the theme and the direction provider set up
     * by the two blocks that wrap it.
     */
    internal val displayApp: @Composable () -> Unit = { DisplayApp() }

    // Lays the app out left-to-right for English, right-to-left otherwise.
    internal val directedApp: @Composable () -> Unit = {
        val dir = if (AppLanguage.english) {
            // When AppLanguage.english is true, rows start at the left edge; any other value gives
            // Rtl.
            LayoutDirection.Ltr
        } else {
            LayoutDirection.Rtl
        }
        CompositionLocalProvider(LocalLayoutDirection provides dir, displayApp)
    }

    /**
     * Notice text with 20 dp of padding on every side, rather than drawn edge to edge.
     */
    internal val notStatusNotice: @Composable () -> Unit = {
        Text(text = tr("هذا الجهاز ليس «شاشة الطلبات» في الكاشير؛ غيّر نوعه من إعدادات المنيو المحلي."), modifier = Modifier.padding(20.dp))
    }

    /**
     * The RowScope receiver means this block, like the other RowScope labels below, can only be
     * placed in a Row-based content slot.
     */
    internal val settingsLabel: @Composable RowScope.() -> Unit = { Text(text = tr("الإعدادات")) }

    internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text = tr("إغلاق")) }

    internal val settingsTitle: @Composable () -> Unit = { Text(text = tr("إعدادات الشاشة")) }

    internal val hostFieldLabel: @Composable () -> Unit = { Text(text = tr("عنوان IP للكاشير")) }

    internal val saveHostLabel: @Composable RowScope.() -> Unit = { Text(text = tr("حفظ العنوان")) }

    internal val pairAgainLabel: @Composable RowScope.() -> Unit = { Text(text = tr("ربط من جديد برمز آخر")) }

    internal val confirmLabel: @Composable RowScope.() -> Unit = { Text(text = tr("تأكيد")) }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = tr("إلغاء")) }

    internal val pairAgainTitle: @Composable () -> Unit = { Text(text = tr("ربط الشاشة من جديد؟")) }

    internal val pairAgainText: @Composable () -> Unit = {
        Text(text = tr("يُلغى الربط على هذه الشاشة وتحتاج رمز ربط جديد من الكاشير. احذف الجهاز القديم من الكاشير إن لم يعد مستخدمًا."))
    }
}
