/*
 * Lets the user pick up to 30 images, adjust them and send them as compressed JPEG bytes. The
 * screen launches the system photo picker once, keeps the picked URIs as state and shows them in a
 * pager with a thumbnail strip and a caption field. Each picked image gets its own rotate and
 * square-crop state, and the image editor activity can replace a URI with a file it wrote. On
 * send, each URI goes through compressImageToSendableJpeg on a background dispatcher: decode, add
 * the EXIF orientation, rotate, crop, scale, then re-encode the JPEG at lower quality or size
 * until it fits the byte budget.
 */
package space.bradenia.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Full-screen picker. Opens the system photo picker immediately and shows the
 * picked images in a horizontal pager with per-image rotate and square-crop
 * tools, a thumbnail strip and a caption field. On send, calls [onSendAll]
 * with the compressed bytes of each image.
 *
 * Caller controls navigation — nothing is sent until the user picks images
 * and presses "send".
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun MediaPickerScreen(
    peerUsername: String,
    onSendAll: (images: List<ByteArray>, caption: String?) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // An empty list means nothing has been picked, so only a Cancel button is shown; replacing the
    // list also resets every image's rotate and crop state.
    var selectedUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var caption by remember { mutableStateOf("") }
    // Disables the caption field and send button. It goes back to false only when no image could
    // be encoded; after a successful send it stays true.
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Cancelling the picker returns an empty list, which is ignored, so the current selection is
    // kept.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 30)
    ) { uris ->
        if (uris.isNotEmpty()) selectedUris = uris
    }

    // The image editor hands back a PNG of the edited picture, which replaces the picked one.
    var editingIndex by remember { mutableStateOf(-1) }
    // Replaces only the slot recorded in editingIndex, and only if the editor returned OK with a
    // path and that index is still in range. The new list is not equal to the old one, so rotate
    // and crop state is rebuilt for every image.
    val editLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val out = result.data?.getStringExtra(ImageEditActivity.EXTRA_OUT_PATH)
        if (result.resultCode == Activity.RESULT_OK && out != null && editingIndex in selectedUris.indices) {
            selectedUris = selectedUris.toMutableList().also { it[editingIndex] = Uri.fromFile(File(out)) }
        }
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        pickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    // While nothing is picked (for example after the picker was dismissed), the screen offers only
    // a way out.
    if (selectedUris.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
        return
    }

    // One editing state per selection; reset whenever selection changes.
    val editStates = remember(selectedUris) { selectedUris.map { ImageEditState() } }

    // The page count is read through a lambda, so it follows the current size of selectedUris.
    val pagerState = rememberPagerState(pageCount = { selectedUris.size })

    // The top bar's tools and title follow pagerState.currentPage; the bottom bar holds the
    // thumbnails, caption and send button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (selectedUris.size == 1) "Send photo"
                        else "Send ${pagerState.currentPage + 1} of ${selectedUris.size}"
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onCancel, enabled = true) {
                        Icon(Icons.Default.Close, contentDescription = "Cancel")
                    }
                },
                actions = {
                    // Tools act on the image shown on the current page.
                    val idx = pagerState.currentPage
                    val edit = editStates.getOrNull(idx) ?: return@TopAppBar
                    // Draw, crop or recolour in the image editor.
                    IconButton(onClick = {
                        val copy = File(context.cacheDir, "pick_${System.currentTimeMillis()}.img")
                        val copied = try {
                            // The picked content URI is copied into a cache file because the
                            // editor is given a file path. copied is true when the stream opened
                            // and false if it could not be opened or the copy threw; in that case
                            // the editor is not launched.
                            context.contentResolver.openInputStream(selectedUris[idx])?.use { input ->
                                copy.outputStream().use { input.copyTo(it) }
                            } != null
                        } catch (_: Exception) { false }
                        if (copied) {
                            // Recorded before launching so the result callback knows which slot to
                            // replace.
                            editingIndex = idx
                            editLauncher.launch(
                                Intent(context, ImageEditActivity::class.java).putExtra(ImageEditActivity.EXTRA_PATH, copy.absolutePath)
                            )
                        }
                    }) {
                        // Opens the editor on a copy of the current page's image.
                        Icon(Icons.Default.Edit, contentDescription = "Edit")
                    }
                    // Rotate
                    IconButton(onClick = { edit.rotationDegrees += 90 }) {
                        // Each tap adds 90, so the value can grow past 360 (for example 450); both
                        // the preview and the encoder accept that, because 450 rotates like 90.
                        Icon(
                            Icons.Default.RotateRight,
                            contentDescription = "Rotate"
                        )
                    }
                    // Square crop toggle (center crop, for uniform chat bubbles).
                    IconButton(onClick = { edit.squareCropped = !edit.squareCropped }) {
                        // The primary tint shows that the current page's crop is on.
                        Icon(
                            Icons.Default.Crop,
                            contentDescription = "Square crop",
                            tint = if (edit.squareCropped) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            )
        },
        bottomBar = {
            Column {
                // Thumbnail strip showing all selected images.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One thumbnail per selected image, in selection order, so a thumbnail's index
                    // is also its page index.
                    items(selectedUris.size) { pageIdx ->
                        val isCurrent = pagerState.currentPage == pageIdx
                        // The current page gets a thicker border in the primary colour.
                        Box(
                            Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(
                                    width = if (isCurrent) 2.dp else 1.dp,
                                    color = if (isCurrent)
                                        MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .clickable {
                                    // animateScrollToPage suspends, so it needs the remembered
                                    // coroutine scope rather than running inside the click
                                    // handler.
                                    scope.launch { pagerState.animateScrollToPage(pageIdx) }
                                }
                        ) {
                            // Thumbnails show the image without its rotate or crop settings,
                            // center-cropped to fill the square.
                            AsyncImage(
                                model = selectedUris[pageIdx],
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }

                // Caption + send row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Locked while sending so the caption passed to onSendAll cannot change during
                    // encoding.
                    OutlinedTextField(
                        value = caption,
                        onValueChange = { caption = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Add a caption...") },
                        enabled = !sending
                    )
                    Spacer(Modifier.width(8.dp))
                    // The send button is disabled as soon as sending starts, so a second tap
                    // cannot start a second encode.
                    IconButton(
                        onClick = {
                            sending = true
                            scope.launch {
                                // Apply each image's edits and send the ones that encoded. The
                                // decoding and encoding run off the main thread.
                                val bytes = withContext(Dispatchers.Default) {
                                    // editStates was built from the same list, so editStates[idx]
                                    // is that image's state. Images that fail to encode are
                                    // dropped, so the result can hold fewer images than were
                                    // selected.
                                    selectedUris.mapIndexedNotNull { idx, uri ->
                                        applyEdits(context, uri, editStates[idx])
                                    }
                                }
                                // If every image failed, onSendAll is not called; the user is told
                                // and the send button and caption field are enabled again.
                                if (bytes.isNotEmpty()) {
                                    // A blank or whitespace-only caption is sent as null.
                                    onSendAll(bytes, caption.ifBlank { null })
                                } else {
                                    // Lets the user try again.
                                    sending = false
                                    Toast.makeText(context, "Couldn't prepare the photos", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        enabled = !sending
                    ) {
                        // A spinner replaces the send icon while encoding runs.
                        if (sending) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                Icons.AutoMirrored.Filled.Send,
                                contentDescription = "Send all",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) { page ->
            val uri = selectedUris[page]
            // editStates is built from selectedUris, so the lookup normally matches; getOrNull
            // skips the page if it does not.
            val edit = editStates.getOrNull(page) ?: return@HorizontalPager
            Box(Modifier.fillMaxSize()) {
                // The preview rotation is only a drawing transform; the real rotation is applied
                // to the pixels when the image is encoded.
                AsyncImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayerRotate(edit.rotationDegrees),
                    contentScale = ContentScale.Fit
                )
                // Square crop overlay hint.
                if (edit.squareCropped) {
                    // This frame is only a hint drawn over the preview; the real center crop is
                    // done in encodeSendableJpeg on the rotated bitmap.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .align(Alignment.Center)
                            .border(2.dp, MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        Text(
                            "SQUARE",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(6.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * rotationZ turns the layer around its center by this many degrees; values above 360 wrap
 * visually.
 */
private fun Modifier.graphicsLayerRotate(degrees: Int): Modifier =
    this.graphicsLayer(rotationZ = degrees.toFloat())

/** Apply the current edit state to the source URI and re-encode. */
private fun applyEdits(context: Context, uri: Uri, edit: ImageEditState): ByteArray? =
    compressImageToSendableJpeg(
        context = context,
        uri = uri,
        rotationDegrees = edit.rotationDegrees,
        squareCropped = edit.squareCropped
    )

/**
 * Decode → (optional rotate) → (optional square crop) → scale to max long edge → compress JPEG
 * until under [targetBytes].
 */
internal fun compressImageToSendableJpeg(
    context: Context,
    uri: Uri,
    rotationDegrees: Int = 0,
    squareCropped: Boolean = false,
    maxDimension: Int = 1600,
    targetBytes: Int = 2_800_000,
    floorQuality: Int = 35
): ByteArray? {
    // Any exception while opening, decoding or encoding becomes null, which the send path drops.
    return try {
        // null when the resolver cannot open the URI.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // decodeStream returns null for data it cannot decode. The stream is closed afterwards, so
        // the EXIF read below must open a new one.
        val decoded = input.use { BitmapFactory.decodeStream(it) } ?: return null
        // decodeStream ignores the camera's orientation tag, which the preview applies; it is
        // added to the user's rotation so the photo is sent as it was shown.
        val exifRotation = try {
            // If the EXIF read fails or no stream opens, the orientation counts as 0 and the
            // user's rotation is used alone.
            context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        } catch (_: Exception) { 0 }
        // The two rotations are added. For example, EXIF 90 plus a user rotation of 270 gives 360:
        // the image looks unrotated, but the value is non-zero, so the rotate step still runs.
        encodeSendableJpeg(decoded, exifRotation + rotationDegrees, squareCropped, maxDimension, targetBytes, floorQuality)
    } catch (e: Exception) {
        null
    }
}

/**
 * The steps after decoding, shared with [space.bradenia.app.media.ImageCompressor] for bytes
 * already in memory.
 */
internal fun encodeSendableJpeg(
    decoded: Bitmap,
    rotationDegrees: Int = 0,
    squareCropped: Boolean = false,
    maxDimension: Int = 1600,
    targetBytes: Int = 2_800_000,
    floorQuality: Int = 35
): ByteArray? {
    // Any exception during the steps below makes the result null.
    return try {
        var bitmap = decoded

        // Apply rotation first (bitmap-level rotation is cleanest for JPEG output).
        if (rotationDegrees != 0) {
            // postRotate turns the image around the origin, and createBitmap fits the output to
            // the rotated bounds, so a 90 rotation of 4000x3000 gives 3000x4000.
            val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }

        // Square center-crop: take the square region from the center of the image.
        if (squareCropped) {
            // For 4000x3000, side is 3000, startX is 500 and startY is 0, which keeps the middle
            // 3000x3000.
            val side = minOf(bitmap.width, bitmap.height)
            val startX = (bitmap.width - side) / 2
            val startY = (bitmap.height - side) / 2
            bitmap = Bitmap.createBitmap(bitmap, startX, startY, side, side)
        }

        // Scale down if needed.
        val longEdge = maxOf(bitmap.width, bitmap.height)
        // Example with maxDimension 1600: 4000x3000 has scale 0.4 and becomes 1600x1200; a
        // 3000x3000 crop becomes 1600x1600. coerceAtLeast(1) stops a very thin image from scaling
        // to zero width or height.
        if (longEdge > maxDimension) {
            val scale = maxDimension.toFloat() / longEdge
            val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
        }

        // Compress JPEG until it fits budget.
        var quality = 92
        // The first encode uses quality 92.
        var out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Quality goes 92, 80, 68, 56, 44, 32 and stops once it is no longer above floorQuality.
        // With the default 35, the last try can be 32, which is below the floor.
        while (out.size() > targetBytes && quality > floorQuality) {
            quality -= 12
            out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        // Still too big? Scale down further.
        var attempts = 0
        // At most four rounds, each 75% of the previous size at the final quality: for example
        // 1600, 1200, 900, 675, 506 on the long edge. Each side stays at least 80 pixels.
        while (out.size() > targetBytes && attempts < 4) {
            val w = (bitmap.width * 0.75f).toInt().coerceAtLeast(80)
            val h = (bitmap.height * 0.75f).toInt().coerceAtLeast(80)
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
            out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            attempts++
        }
        // If the image is still over targetBytes after all rounds, the last encoding is returned
        // anyway.
        out.toByteArray()
    } catch (e: Exception) {
        null
    }
}

/** What the user is told when the server refuses a media send. */
internal fun friendlyMediaSendError(code: String): String = when (code) {
    "plan_required" -> "Photos and files need the Unlimited plan. See Settings → Plans."
    else -> "Couldn't send the file — $code"
}
