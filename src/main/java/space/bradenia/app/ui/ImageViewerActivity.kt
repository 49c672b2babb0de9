/*
 * Full-screen viewer for one image file on disk. onCreate reads the file path and title from the
 * launching intent and decodes the file into a bitmap once. It then sets a Compose UI that shows
 * the bitmap scaled to fit on a black background, or a message when decoding failed.
 */
package space.bradenia.app.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import space.bradenia.app.ui.theme.BradeniaTheme

/** Shows one decrypted image file (extras "path" and "title", as MediaFileOpener sends them). */
class ImageViewerActivity : ComponentActivity() {

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a path there is nothing to show, so the activity finishes and returns before any
        // content is set.
        val path = intent.getStringExtra("path") ?: run { finish(); return }
        // A missing title becomes empty, which leaves both the app bar title and the image's
        // content description blank.
        val title = intent.getStringExtra("title").orEmpty()
        // The file is decoded once, synchronously on the main thread, at its full size.
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded as
        // an image.
        val bitmap = BitmapFactory.decodeFile(path)
        setContent {
            BradeniaTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text(title, maxLines = 1) },
                            navigationIcon = {
                                IconButton(onClick = ::finish) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                            },
                        )
                    },
                ) { padding ->
                    Box(Modifier.fillMaxSize().padding(padding).background(Color.Black), contentAlignment = Alignment.Center) {
                        // A null bitmap shows the message instead of an image. ContentScale.Fit
                        // keeps the aspect ratio inside the padded black box.
                        if (bitmap == null) Text("Could not open this image", color = Color.White)
                        else Image(bitmap.asImageBitmap(), contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                }
            }
        }
    }
}
