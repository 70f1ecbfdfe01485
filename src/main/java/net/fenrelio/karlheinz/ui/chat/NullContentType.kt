package net.fenrelio.karlheinz.ui.chat

// Default per-item function for the `items` block of `ChatScreen`'s
// `LazyColumn`: takes one argument and always returns `null`.
//
// Carries no state, so it is shared as a singleton.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every input yields null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
