package net.fenrelio.karlheinz.data

// ── Gesichtserkennung ────────────────────────────────────────────────

data class FacePerson(
    val name: String,
    val samples: Int,
)
