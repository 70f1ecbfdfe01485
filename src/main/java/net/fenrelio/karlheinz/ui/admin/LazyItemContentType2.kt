package net.fenrelio.karlheinz.ui.admin

/** The same mapping as LazyItemContentType1. */
internal typealias LazyItemContentType2<T> = LazyItemContentType1<T>
