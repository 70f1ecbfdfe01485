package net.fenrelio.karlheinz.ui.admin

/**
 * Its parameter type is Nothing, so no call can ever reach invoke.
 */
private object NoItemContentType2 : (Nothing) -> Any? {
    override fun invoke(item: Nothing): Any? = null
}
