package ai.zhen.data.remote

/**
 * Tracks the highest SSE `seq` delivered, so a reconnect resumes after it and replayed events are
 * dropped. Events without a seq are always new.
 */
class SeqDeduper(initialSinceSeq: Long = 0L) {
    /** The last seq delivered; sent as `sinceSeq` on reconnect. */
    var nextSinceSeq: Long = initialSinceSeq
        private set

    fun isNew(seq: Long?): Boolean = seq == null || seq > nextSinceSeq

    fun commit(seq: Long?) {
        if (seq != null && seq > nextSinceSeq) nextSinceSeq = seq
    }
}
