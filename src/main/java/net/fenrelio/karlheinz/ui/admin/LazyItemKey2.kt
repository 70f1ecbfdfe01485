package net.fenrelio.karlheinz.ui.admin

/** The same mapping as LazyItemKey1. */
internal typealias LazyItemKey2<T> = LazyItemKey1<T>
