/*
 * Shows a two-tab screen that hides a secret in a picked image under a shared passphrase, or reads
 * one back out, by handing the work to the Steganography utility. The picker stores the chosen
 * image's URI. The action button reads and decodes the image on the IO dispatcher, runs the encode
 * or decode step on the Default dispatcher, and on encode writes the result as a PNG file. That
 * file then feeds the Share and Save-to-gallery buttons. All screen state lives in plain remember
 * holders, so it lasts across recompositions but is dropped when the screen leaves composition.
 */
package space.bradenia.app.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.bradenia.app.ui.theme.BradeniaColors
import space.bradenia.app.utility.Steganography

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SteganographyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // encode or decode still running at that point is abandoned.
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(0) } // 0 = encode, 1 = decode
    var secret by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    // Holds neutral progress text; error holds failures shown in the error colour. Both can be
    // non-null at once and render stacked.
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Disables the action button and swaps its label while a job runs; each early return inside
    // the launched job sets it back to false.
    var busy by remember { mutableStateOf(false) }
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    // Set only after a successful encode and drives the Share/Save row. Picking a new image or
    // switching tabs does not clear it, so the row keeps pointing at the previous output.
    var lastOutputFile by remember { mutableStateOf<File?>(null) }
    var revealed by remember { mutableStateOf<String?>(null) }

    // GetContent delivers null when the user backs out; the URI is still stored, which clears the
    // selection and its status text. A new pick also hides any earlier revealed secret.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        coverUri = uri
        status = if (uri != null) "Image selected" else null
        error = null
        revealed = null
    }

    // Reads the picked image off the main thread; fails if it cannot be opened or decoded.
    suspend fun readBitmap(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        // A null stream from the resolver becomes a StegoException. use closes the stream even if
        // decoding throws, and readBytes loads the whole file into memory before it is decoded.
        context.contentResolver.openInputStream(uri)?.use { inp ->
            Steganography.decodeBitmap(inp.readBytes())
        } ?: throw Steganography.StegoException("Could not open image")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Steganography", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                "Hide a passphrase-encrypted message inside a PNG image using LSB steganography. The image is never JPEG-compressed — that would destroy the hidden bits.",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))

            TabRow(selectedTabIndex = mode) {
                // Switching tabs clears error and status only, so a revealed secret stays visible
                // in Encode mode and typed text survives the switch.
                Tab(
                    selected = mode == 0,
                    onClick = { mode = 0; error = null; status = null },
                    text = { Text("Encode") },
                )
                Tab(
                    selected = mode == 1,
                    onClick = { mode = 1; error = null; status = null },
                    text = { Text("Decode") },
                )
            }
            Spacer(Modifier.height(16.dp))

            OutlinedButton(
                onClick = { pickCover.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (coverUri == null) "Choose image (PNG or JPG)" else "Change image")
            }
            if (coverUri != null) {
                // Shows the raw content URI string, not a file name.
                Text(
                    "Selected: $coverUri",
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(12.dp))

            // The secret field exists only in Encode mode, but its value is kept in state while
            // Decode is shown.
            if (mode == 0) {
                OutlinedTextField(
                    value = secret,
                    onValueChange = { secret = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    label = { Text("Secret message to hide") },
                    minLines = 4,
                )
            }
            Spacer(Modifier.height(8.dp))
            // One passphrase field serves both modes, so a value typed for encoding is reused when
            // switching to Decode.
            OutlinedTextField(
                value = passphrase,
                onValueChange = { passphrase = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Shared passphrase") },
                leadingIcon = { Icon(Icons.Default.Security, null) },
                trailingIcon = {
                    IconButton(onClick = { showPass = !showPass }) {
                        Icon(
                            if (showPass) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            null,
                        )
                    }
                },
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))

            if (error != null) {
                // The !! is needed because delegated state properties cannot be smart-cast after
                // the null check.
                Text(error!!, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }
            if (status != null) {
                Text(status!!, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }

            Button(
                onClick = {
                    if (coverUri == null) {
                        error = "Pick an image first"
                        return@Button
                    }
                    if (passphrase.isBlank()) {
                        error = "Enter a passphrase"
                        return@Button
                    }
                    busy = true
                    error = null
                    status = null
                    revealed = null
                    val pressedMode = mode
                    scope.launch {
                        // Both modes start from the same decoded bitmap. Any exception from
                        // opening or decoding ends the job with its message, or a generic one if
                        // the message is null.
                        val bitmap = try {
                            readBitmap(coverUri!!)
                        } catch (e: Exception) {
                            error = e.message ?: "Failed to decode image"
                            busy = false
                            return@launch
                        }

                        // The mode taken when the button was pressed decides the branch, so a tab
                        // switch during the image read does not change it.
                        if (pressedMode == 0) {
                            // secret and passphrase are read from state at this moment, after the
                            // image read, so edits typed during the read are the values used.
                            val result = withContext(Dispatchers.Default) {
                                Steganography.encodeIntoBitmap(bitmap, secret, passphrase)
                            }
                            // A failed result carries its own message in result.error; busy must
                            // be reset here because the job returns early.
                            if (!result.ok) {
                                error = result.error
                                busy = false
                                return@launch
                            }
                            val file = withContext(Dispatchers.IO) {
                                // When ok is true the code takes the bitmap as non-null. The file
                                // write runs on IO because it touches disk.
                                Steganography.saveBitmapAsPngFile(context, result.bitmap!!)
                            }
                            lastOutputFile = file
                            // Integer division truncates: a 1,500,000-byte file shows 1464 KB, and
                            // a file under 1024 bytes shows 0 KB.
                            status = "Hidden! PNG saved to cache (${file.length() / 1024} KB)."
                        } else {
                            val result = withContext(Dispatchers.Default) {
                                // Only the passphrase is passed in decode; a failure such as a
                                // wrong passphrase comes back through result.ok and result.error,
                                // not as an exception.
                                Steganography.decodeFromBitmap(bitmap, passphrase)
                            }
                            if (!result.ok) {
                                error = result.error
                                busy = false
                                return@launch
                            }
                            revealed = result.secret
                            status = "Message revealed"
                        }
                        // Reached only on the success paths of either branch; every failure path
                        // resets busy itself before returning.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text(
                    when {
                        // The busy label takes priority, so the text does not flip between Hide
                        // and Reveal while a job runs, even if the tab changes.
                        busy -> "Working…"
                        mode == 0 -> "Hide Secret"
                        else -> "Reveal Secret"
                    },
                )
            }

            // The exists check runs on each recomposition, so if the cache file is deleted the row
            // disappears the next time the screen redraws.
            if (mode == 0 && lastOutputFile != null) {
                val file = lastOutputFile!!
                if (file.exists()) {
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                try {
                                    // FileProvider throws IllegalArgumentException when the file
                                    // lies outside the paths configured for this authority. The
                                    // catch below turns that into an error message.
                                    val uri = FileProvider.getUriForFile(
                                        context,
                                        "${context.packageName}.fileprovider",
                                        lastOutputFile!!,
                                    )
                                    val share = Intent(Intent.ACTION_SEND).apply {
                                        type = "image/png"
                                        putExtra(Intent.EXTRA_STREAM, uri)
                                        // Without this flag the receiving app could not read the
                                        // content URI handed to it in EXTRA_STREAM.
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    }
                                    // startActivity can throw if no activity handles the chooser;
                                    // the catch reports that as a share failure.
                                    context.startActivity(Intent.createChooser(share, "Share stego PNG"))
                                } catch (e: Exception) {
                                    error = "Share failed: ${e.message}"
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Default.Share, null)
                            Spacer(Modifier.width(4.dp))
                            Text("Share / Send")
                        }
                        OutlinedButton(
                            onClick = {
                                try {
                                    // The gallery entry reuses the cache file's name and declares
                                    // image/png so the copy is stored and listed as PNG.
                                    val values = ContentValues().apply {
                                        put(MediaStore.Images.Media.DISPLAY_NAME, lastOutputFile!!.name)
                                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                    }
                                    // A null insert result ends the click handler through
                                    // return@OutlinedButton, skipping the copy and the success
                                    // status.
                                    val uri = context.contentResolver.insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values,
                                    ) ?: run {
                                        error = "Could not save to gallery"
                                        return@OutlinedButton
                                    }
                                    // The cache file's bytes are copied unchanged, so the stored
                                    // image is not re-encoded and the hidden bits are kept.
                                    context.contentResolver.openOutputStream(uri)?.use { out ->
                                        FileInputStream(lastOutputFile!!).use { it.copyTo(out) }
                                    }
                                    status = "Saved to gallery as PNG"
                                } catch (e: Exception) {
                                    // Exceptions from the insert, the stream opening or the copy
                                    // all land here with the exception's message appended.
                                    error = "Save failed: ${e.message}"
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Default.Download, null)
                            Spacer(Modifier.width(4.dp))
                            Text("Save to gallery")
                        }
                    }
                }
            }

            // The revealed card is shown in either tab whenever a secret is held, and is cleared
            // by the next button press or a new image pick.
            if (revealed != null) {
                Spacer(Modifier.height(16.dp))
                Card {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        Text("Revealed secret", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            revealed!!,
                            fontFamily = FontFamily.SansSerif,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text("Tips", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            // The advice only describes behaviour; nothing on this screen enforces it beyond the
            // PNG output and the gallery copy above.
            Text(
                "• Prefer larger photos (more capacity).\n" +
                    "• Always keep the result as PNG.\n" +
                    "• Both sides must share the same passphrase offline.\n" +
                    "• Normal chat image send recompresses — use this tool’s Share/Save, or attach the PNG as a document if sending in-app.\n" +
                    "• EXIF stripper and camera/gallery chat paths stay separate and may compress; stego is this dedicated path only.",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(32.dp))
        }
    }
}
