package space.bradenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Rocket
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Avatar renderer for a member of a shared space. The member has a stored
 * `avatar` key plus, when that key is `"photo"`, an `avatarPhotoUrl`. With no
 * avatar set, a deterministic colour + the name's initial is drawn — the same
 * name always reads the same colour.
 *
 * Photo avatars are loaded with Coil's `AsyncImage`; the preset keys map to a
 * static Material icon table.
 */
private val AVATAR_ICONS: Map<String, ImageVector> = mapOf(
    "rocket" to Icons.Filled.Rocket,
    "flower" to Icons.Filled.LocalFlorist,
    "plane" to Icons.Filled.Flight,
    "star" to Icons.Filled.Star,
    "heart" to Icons.Filled.Favorite,
    "bolt" to Icons.Filled.Bolt,
    "moon" to Icons.Filled.NightsStay,
    "sun" to Icons.Filled.WbSunny,
    "cloud" to Icons.Filled.Cloud,
    "flame" to Icons.Filled.Whatshot,
    "leaf" to Icons.Filled.Eco,
    "paw" to Icons.Filled.Pets,
    "ghost" to Icons.Filled.Circle,
    "crown" to Icons.Filled.EmojiEvents,
    "diamond" to Icons.Filled.Diamond,
    "anchor" to Icons.Filled.Anchor,
    "feather" to Icons.Filled.Air,
    "camera" to Icons.Filled.CameraAlt,
    "music" to Icons.Filled.MusicNote,
    "gamepad" to Icons.Filled.SportsEsports,
    "coffee" to Icons.Filled.LocalCafe,
    "cat" to Icons.Filled.Pets,
    "fish" to Icons.Filled.SetMeal,
    "bird" to Icons.Filled.Air,
    "tree" to Icons.Filled.Park,
    "mountain" to Icons.Filled.Terrain,
    "wave" to Icons.Filled.Waves,
)

/** A fixed palette; the displayed avatar picks one by the member's name hash. */
private val AVATAR_PALETTE = listOf(
    Color(0xFFB9C9DD),
    Color(0xFFDDD5C5),
    Color(0xFFCBD9C0),
    Color(0xFFE3C8C8),
    Color(0xFFD8CBEA),
    Color(0xFFC8DDE0),
    Color(0xFFE8D6B0),
    Color(0xFFCED3E0),
)

private fun colorFor(seed: String): Color {
    // A blank name shares the "?" seed, so all unnamed members get one colour.
    val s = seed.ifBlank { "?" }
    // Folds a negative hash to a positive one so the modulo below picks a palette slot; for
    // example, a hash of 13 gives 13 % 8 = 5.
    val h = s.hashCode().let { if (it < 0) -it else it }
    return AVATAR_PALETTE[h % AVATAR_PALETTE.size]
}

/**
 * Render a member's avatar at [size]. [avatar] is the stored key (a preset icon,
 * `"photo"`, or null/unknown for the colour + initial default). When the key is
 * `"photo"` and [avatarPhotoUrl] is present it loads with `AsyncImage`.
 */
@Composable
fun AvatarView(
    avatar: String?,
    avatarPhotoUrl: String?,
    displayName: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The background colour is always drawn, so it shows behind transparent icons and while a
    // photo is still loading.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(colorFor(displayName)),
        contentAlignment = Alignment.Center,
    ) {
        // Unknown or null keys give null here and fall through to the initial.
        val icon = avatar?.let { AVATAR_ICONS[it] }
        when {
            // Photo wins only with a non-blank URL; a "photo" key with no URL falls through to the
            // initial, because "photo" has no entry in the icon table.
            avatar == "photo" && !avatarPhotoUrl.isNullOrBlank() -> AsyncImage(
                model = avatarPhotoUrl,
                contentDescription = displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Icon is scaled to 55% of the avatar, so it keeps a margin inside the circle.
            icon != null -> Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.55f),
                tint = Color.White.copy(alpha = 0.92f),
            )
            else -> Text(
                text = displayName.trim().take(1).uppercase().ifBlank { "?" },
                color = Color(0xFF3A362C),
                fontSize = (size.value * 0.42f).sp,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * The Material icon for a preset [key] (`"rocket"`, `"flower"`, …), or
 * null for an unknown key.
 */
internal fun avatarIconFor(key: String): ImageVector? = AVATAR_ICONS[key]
