package uk.zalnoria.corecontrol.ui

/**
 * Per-index `key` for the album-detail `LazyColumn`'s `items(...)`: looks up the item at the
 * index and applies the per-item [key] function to it.
 */
private class AlbumDetailKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
