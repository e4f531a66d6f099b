/*
 * Holds the composable blocks that make up the display screen's UI, each kept as a single shared
 * value. The root chain runs from lambda970477606 through MenuTheme to lambda1997243449, which
 * provides a layout direction, and then to lambda1648349049, which draws DisplayApp. The remaining
 * blocks are fixed labels and messages, each passed through tr before Text shows it. Layout
 * direction is decided inside composition, so it follows AppLanguage.english at the time the block
 * runs.
 */
@file:Suppress(
    "ObjectPropertyName",
    "ObjectPropertyNaming",
)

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
    internal val lambda970477606: @Composable () -> Unit = { MenuTheme(lambda1997243449) }

    /**
     * Innermost root block: DisplayApp runs under both the theme and the direction provider set up
     * by the two blocks that wrap it.
     */
    internal val lambda1648349049: @Composable () -> Unit = { DisplayApp() }

    // Lays the app out left-to-right for English, right-to-left otherwise.
    internal val lambda1997243449: @Composable () -> Unit = {
        val dir = if (AppLanguage.english) {
            // When AppLanguage.english is true, rows start at the left edge; any other value gives
            // Rtl.
            LayoutDirection.Ltr
        } else {
            LayoutDirection.Rtl
        }
        CompositionLocalProvider(LocalLayoutDirection provides dir, lambda1648349049)
    }

    /**
     * Notice text with 20 dp of padding on every side, rather than drawn edge to edge.
     */
    internal val lambda1618993943: @Composable () -> Unit = {
        val text = tr("هذا الجهاز ليس «شاشة الطلبات» في الكاشير؛ غيّر نوعه من إعدادات المنيو المحلي.")
        Text(text = text, modifier = Modifier.padding(20.dp))
    }

    /**
     * The RowScope receiver means this block, like the other RowScope labels below, can only be
     * placed in a Row-based content slot.
     */
    internal val lambda2048550864: @Composable RowScope.() -> Unit = { Text(text = tr("الإعدادات")) }

    internal val lambda457111294: @Composable RowScope.() -> Unit = { Text(text = tr("إغلاق")) }

    internal val lambda1727912809: @Composable () -> Unit = { Text(text = tr("إعدادات الشاشة")) }

    internal val lambda1917912858: @Composable () -> Unit = { Text(text = tr("عنوان IP للكاشير")) }

    internal val lambda678332292: @Composable RowScope.() -> Unit = { Text(text = tr("حفظ العنوان")) }

    internal val lambda127261326: @Composable RowScope.() -> Unit = { Text(text = tr("ربط من جديد برمز آخر")) }

    internal val lambda559613126: @Composable RowScope.() -> Unit = { Text(text = tr("تأكيد")) }

    internal val lambda1000720937: @Composable RowScope.() -> Unit = { Text(text = tr("إلغاء")) }

    internal val lambda1453976590: @Composable () -> Unit = { Text(text = tr("ربط الشاشة من جديد؟")) }

    /**
     * The message is long, so it is built into a local before Text receives it.
     */
    internal val lambda2115566063: @Composable () -> Unit = {
        val text =
            tr("يُلغى الربط على هذه الشاشة وتحتاج رمز ربط جديد من الكاشير. احذف الجهاز القديم من الكاشير إن لم يعد مستخدمًا.")
        Text(text = text)
    }
}
