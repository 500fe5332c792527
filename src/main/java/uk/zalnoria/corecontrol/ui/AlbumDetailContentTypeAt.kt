package uk.zalnoria.corecontrol.ui

/**
 * Per-index `contentType` for the album-detail `items(...)`: looks up the item at the index and
 * applies the per-item [contentType] function to it.
 */
private class AlbumDetailContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as the key; an out-of-range index throws before contentType runs.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
