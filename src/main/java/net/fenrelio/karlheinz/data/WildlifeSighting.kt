package net.fenrelio.karlheinz.data

/**
 * animalType and animalConfidence are null when nothing was recognised; imageUrl is a full URL.
 */
data class WildlifeSighting(
    val id: Int,
    val piName: String,
    val timestamp: String,
    val animalType: String?,
    val animalConfidence: Float?,
    val imageUrl: String,
)
