/*
 * Cycles a shared page index until the calling coroutine is cancelled.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Advances to the next page every six seconds while there is more than one page.
internal suspend fun rotatePages(pages: Int, page: MutableIntState) {
    while (pages > 1) {
        delay(6000)
        // With 3 pages, index 2 wraps to 0.
        page.intValue = (page.intValue + 1) % pages
    }
}
