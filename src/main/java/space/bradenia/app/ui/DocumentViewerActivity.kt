package space.bradenia.app.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradenia.app.media.DocxTextExtractor
import space.bradenia.app.ui.theme.BradeniaTheme

/** Shows a decrypted document (extras "path" and "title"): PDFs page by page, others as text. */
class DocumentViewerActivity : ComponentActivity() {

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("path") ?: run { finish(); return }
        val title = intent.getStringExtra("title") ?: File(path).name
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
                    val modifier = Modifier.fillMaxSize().padding(padding)
                    if (title.lowercase().endsWith(".pdf") || path.lowercase().endsWith(".pdf")) SimplePdf(path, modifier)
                    else SimpleTextDoc(path, modifier)
                }
            }
        }
    }
}

/** Renders DOCX/TXT as plain extracted text. */
@Composable
fun SimpleTextDoc(path: String, modifier: Modifier) {
    // The text is read once per path; a .txt suffix is matched in any case, and every other file
    // is treated as DOCX.
    val text = remember(path) {
        try {
            if (path.lowercase().endsWith(".txt")) File(path).readText()
            else DocxTextExtractor.extractText(File(path)) ?: "Could not read document"
        } catch (e: Exception) {
            "Could not open: ${e.message}"
        }
    }
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Renders each PDF page as a bitmap in a scrolling column. */
@Composable
fun SimplePdf(path: String, modifier: Modifier) {
    // All pages are rendered up front, off the main thread, and kept in memory until the path
    // changes, so memory grows with the page count. Until they are ready, pages is null.
    val pages = produceState<List<Bitmap>?>(null, path) {
        value = withContext(Dispatchers.IO) {
            try {
                // use closes the page, the renderer and the file descriptor on an error too.
                ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    PdfRenderer(pfd).use { renderer ->
                        val bmps = mutableListOf<Bitmap>()
                        for (i in 0 until renderer.pageCount) {
                            renderer.openPage(i).use { page ->
                                // Each page is rendered at twice its reported size so it stays
                                // sharp when scaled to the screen width; a 612x792 page becomes a
                                // 1224x1584 bitmap. coerceAtLeast(1) keeps createBitmap from
                                // getting a zero size.
                                val bmp = Bitmap.createBitmap(
                                    (page.width * 2.0f).toInt().coerceAtLeast(1),
                                    (page.height * 2.0f).toInt().coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888
                                )
                                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                // PdfRenderer allows only one open page at a time, so each page
                                // is closed, at the end of its use, before the next openPage call.
                                bmps.add(bmp)
                            }
                        }
                        bmps
                    }
                }
            } catch (e: Exception) { emptyList() }
        }
    }.value
    // A spinner shows while the pages render. Any failure, and also a PDF with zero pages, ends up
    // here as an empty list.
    if (pages == null) {
        Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (pages.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) { Text("Could not open this PDF") }
    } else {
        Column(
            modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            pages.forEachIndexed { i, b ->
                Text("Page ${i + 1}", Modifier.padding(8.dp), style = MaterialTheme.typography.labelSmall)
                Image(b.asImageBitmap(), contentDescription = "Page ${i + 1}", Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp))
            }
        }
    }
}
