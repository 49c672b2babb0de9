/*
 * Back arrow for the signup screen: at step 0 it leaves through onBack, and from any later step it
 * returns to step 0 and clears the error message.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SignupNavigationIcon(
    onBack: () -> Unit,
    step: MutableState<Int>,
    errorText: MutableState<String?>,
) {
    IconButton(
        onClick = {
            if (step.value == 0) {
                onBack()
            } else {
                // Jumps straight to step 0 rather than back by one, so any step past 1 also
                // returns to the start.
                step.value = 0
                errorText.value = null
            }
        }
    ) {
        Icon(Icons.Outlined.ArrowBack, null, tint = Color(0xFF333333), modifier = Modifier.size(20.dp))
    }
}
