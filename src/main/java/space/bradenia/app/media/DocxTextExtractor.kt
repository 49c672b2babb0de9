package space.bradenia.app.media

import java.io.File
import java.util.zip.ZipFile

/**
 * Plain text of a DOCX file: the paragraphs of `word/document.xml`, one per line.
 * Null when the file is not a readable DOCX (an old binary .doc included).
 */
object DocxTextExtractor {

    fun extractText(file: File): String? = try {
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml") ?: return null
            val xml = zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
            // &amp; is decoded last, so an escaped entity such as "&amp;lt;" ends up as the text
            // "&lt;" rather than "<".
            xml.replace(Regex("</w:p>"), "\n")
                .replace(Regex("<w:tab/>"), "\t")
                .replace(Regex("<[^>]+>"), "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&")
                .trim()
        }
    } catch (_: Exception) {
        // Anything that goes wrong, such as not a zip or a corrupt entry, gives null as documented
        // above.
        null
    }
}
