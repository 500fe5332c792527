package uk.zalnoria.corecontrol.ui

/** Default per-item `contentType` for the album grid's `items(...)`: every album gets `null`. */
private object MusicScreenDefaultKey : Function1<Any?, Any?> {
    /**
     * Null for every album puts all grid cells in one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
