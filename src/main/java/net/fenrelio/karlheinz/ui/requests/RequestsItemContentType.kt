package net.fenrelio.karlheinz.ui.requests

import net.fenrelio.karlheinz.data.AccessRequest

/** Maps a list index to the content type of the request at that position. */
fun RequestsItemContentType(
    items: List<AccessRequest>,
    contentType: (AccessRequest) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
