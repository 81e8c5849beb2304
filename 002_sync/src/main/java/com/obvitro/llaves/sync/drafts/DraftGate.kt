/*
 * Runs one round of the leftover-drafts question at a time. open starts a round and returns its
 * token, loaded takes results for that token, lookNow marks that the person wants to see them, and
 * notNow ends the round. Whichever of loaded and lookNow comes second shows the non-empty results
 * through onShow.
 */
package com.obvitro.llaves.sync.drafts

/**
 * Gates the question about leftover drafts.
 *
 * [open] starts a round and shows the question through [onAsking]; results
 * of an earlier round are dropped by their token. Non-empty results are held
 * until the person asks to look ([lookNow]), then handed to [onShow] once.
 * Empty results close the question without showing anything.
 *
 * All state sits behind one guard; every callback is delivered outside it,
 * so a callback may call back into this object.
 */
class DraftGate<T>(
    private val onAsking: (Asking?) -> Unit,
    private val onShow: (List<T>) -> Unit,
) {
    /** The question being shown, and whether the answer behind it is still being worked out. */
    data class Asking(val loading: Boolean)

    private val guard = Any()
    /**
     * Raised by open and notNow, so results carrying an older token are ignored.
     */
    private var token = 0L
    private var open = false
    /**
     * Set once the person asked to look, so results arriving later are shown at once.
     */
    private var looking = false
    /**
     * Non-empty results waiting for lookNow.
     */
    private var held: List<T>? = null

    /**
     * Start a new round. Whatever a previous round left behind is dropped.
     *
     * @return the token of this round — only results carrying it are taken.
     */
    fun open(): Long {
        val mine =
            synchronized(guard) {
                token += 1
                open = true
                looking = false
                held = null
                token
            }
        onAsking(Asking(loading = false))
        return mine
    }

    /**
     * Results arrived for round [mine]. Non-empty results are held until the
     * person looks; otherwise the question closes and the items, if any,
     * are shown.
     */
    fun loaded(mine: Long, items: List<T>) {
        val show = synchronized(guard) {
            // The return leaves loaded before any callback runs.
            if (mine != token || !open) return
            if (items.isNotEmpty() && !looking) {
                // Held until the person asks to look.
                held = items
                return
            }
            // For example, loaded(1, [a]) after lookNow closes the round and shows [a], while
            // loaded(1, []) only closes the question.
            open = false
            items
        }
        onAsking(null)
        if (show.isNotEmpty()) onShow(show)
    }

    /** The person asks to look: show what is held, or show the question as loading. */
    fun lookNow() {
        val show =
            synchronized(guard) {
                if (!open) return
                looking = true
                // Taking held out of the guard hands it to onShow exactly once.
                held?.also {
                    open = false
                    held = null
                }
            }
        // Nothing has arrived yet, so the question stays up as loading until loaded delivers.
        if (show == null) {
            onAsking(Asking(loading = true))
        } else {
            onAsking(null)
            onShow(show)
        }
    }

    /**
     * Answer as "not now". Results of the current round, if they arrive
     * later, are dropped with the token.
     */
    fun notNow() {
        val wasOpen =
            synchronized(guard) {
                // Bumping the token drops late results from this round even though the question is
                // closed.
                token += 1
                held = null
                looking = false
                open.also { open = false }
            }
        // The question is cleared only if it was showing, so a second notNow sends nothing.
        if (wasOpen) onAsking(null)
    }

}
