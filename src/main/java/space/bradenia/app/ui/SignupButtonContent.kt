/*
 * Fills a button row with either a small white spinner while loading or the "Create account"
 * label, so the button keeps one slot whose content swaps with the flag.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SignupButtonContent(loading: Boolean) {
    // Only one child is ever emitted, never both at once.
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(text = "Create account", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }
}
