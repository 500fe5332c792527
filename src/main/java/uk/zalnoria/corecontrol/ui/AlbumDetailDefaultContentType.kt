package uk.zalnoria.corecontrol.ui

/**
 * Default per-item `contentType` for [AlbumDetailScreen]'s `items(...)`: every track gets `null`.
 */
private object AlbumDetailDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all tracks in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
