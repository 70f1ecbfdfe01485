/*
 * Shows one wildlife sighting as a card: the camera image on top, then a bold line with the animal
 * and its confidence, then a small gray line with the Pi name and the shortened timestamp. The
 * image is fetched through the caller's ImageLoader, so the card holds no network setup of its
 * own.
 */
package net.fenrelio.karlheinz.ui.wildlife

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import net.fenrelio.karlheinz.data.WildlifeSighting

/** One sighting: the camera image (through [imageLoader], which sends the Authorization header), animal and confidence, Pi and time. */
@Composable
fun SightingCard(sighting: WildlifeSighting, imageLoader: ImageLoader) {
    // Nothing recognised shows as such, without a confidence.
    val animal = sighting.animalType ?: "Kein Tier erkannt"
    // The confidence is a fraction that becomes a whole percent; 0.873 rounds from 87.3 to 87 and
    // reads " (87 %)". A null confidence gives the empty string, so the title is just the animal.
    val confidence = sighting.animalConfidence?.let { " (${Math.round(it * 100)} %)" }.orEmpty()
    Card(Modifier.fillMaxWidth()) {
        AsyncImage(
            model = sighting.imageUrl,
            contentDescription = animal,
            imageLoader = imageLoader,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(180.dp),
        )
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(animal + confidence, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // take(16) keeps the date and the hours and minutes of an ISO timestamp shaped like
            // yyyy-MM-ddTHH:mm:ss, and replacing 'T' gives "yyyy-MM-dd HH:mm". A timestamp shorter
            // than 16 characters is kept whole.
            Text(
                "${sighting.piName} · ${sighting.timestamp.take(16).replace('T', ' ')}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
