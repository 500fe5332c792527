package uk.zalnoria.corecontrol.ui

/**
 * Default per-item `contentType` for [AlbumDetailScreen]'s `items(...)`: every track gets `null`.
 */
private object AlbumDetailDefaultKey : Function1<Any?, Any?> {
    /**
     * Null for every item puts all tracks in one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
