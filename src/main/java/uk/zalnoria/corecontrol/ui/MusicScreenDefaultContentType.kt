package uk.zalnoria.corecontrol.ui

/** Default per-item `contentType` for the album grid's `items(...)`: every album gets `null`. */
private object MusicScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every album puts all grid cells in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
