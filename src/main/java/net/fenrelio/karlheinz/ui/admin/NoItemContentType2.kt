package net.fenrelio.karlheinz.ui.admin

/** The same as NoItemContentType1. */
internal typealias NoItemContentType2 = NoItemContentType1
