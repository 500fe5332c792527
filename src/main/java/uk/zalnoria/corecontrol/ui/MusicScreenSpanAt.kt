package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Per-index `span` for the album grid's `items(...)`: looks up the item at the index and applies
 * the per-item [span] function to it.
 */
private class MusicScreenSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope is passed through unchanged, so the per-item span can read
     * maxLineSpan; an out-of-range index throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(scope, items[i])
}
