package space.bradenia.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.bradenia.app.ui.theme.BradeniaColors

private val ONBOARDING_PAGES = listOf(
    OnboardingPage(
        icon = Icons.Filled.Lock,
        title = "Private by default",
        body = "Messages are end-to-end encrypted. No phone number required.",
    ),
    OnboardingPage(
        icon = Icons.Filled.VisibilityOff,
        title = "Your key stays yours",
        body = "Your encryption key is made on this phone. Only a copy locked with your backup passphrase leaves it.",
    ),
    OnboardingPage(
        icon = Icons.Filled.Build,
        title = "Tools that stay on-device",
        body = "Steganography and the offline tools work without sending anything anywhere.",
    ),
    OnboardingPage(
        icon = Icons.Filled.Notifications,
        title = "Know when someone writes",
        body = "Allow notifications so messages and calls reach you while the app is closed.",
        isNotificationsPage = true,
    ),
)

/**
 * First-run pages. [onFinish] runs after the last page, or on Skip.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val pageIndex = remember { mutableStateOf(0) }
    val page = ONBOARDING_PAGES[pageIndex.value]
    val isLast = pageIndex.value == ONBOARDING_PAGES.lastIndex

    // The notifications page asks for the permission on its button; the answer does not matter
    // for moving on.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> if (isLast) onFinish() else pageIndex.value += 1 }

    Surface(modifier = Modifier.fillMaxSize(), color = BradeniaColors.ChatBg) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(BradeniaColors.Brand.copy(alpha = 0.12f), RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(page.icon, contentDescription = null, tint = BradeniaColors.Brand, modifier = Modifier.size(44.dp))
            }
            Spacer(Modifier.height(28.dp))
            Text(
                page.title,
                color = BradeniaColors.TextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(page.body, color = BradeniaColors.Muted, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ONBOARDING_PAGES.indices.forEach { index ->
                    Box(
                        modifier = Modifier
                            .height(4.dp)
                            .width(if (index == pageIndex.value) 28.dp else 12.dp)
                            .background(
                                if (index == pageIndex.value) BradeniaColors.Brand else Color(0xFFD5DBE8),
                                RoundedCornerShape(50),
                            ),
                    )
                }
            }
            Spacer(Modifier.height(36.dp))
            Button(
                onClick = {
                    if (page.isNotificationsPage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else if (isLast) {
                        onFinish()
                    } else {
                        pageIndex.value += 1
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BradeniaColors.Brand),
            ) {
                Text(
                    when {
                        page.isNotificationsPage -> "Allow notifications"
                        isLast -> "Get started"
                        else -> "Next"
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (!isLast) {
                TextButton(onClick = onFinish) { Text("Skip", color = BradeniaColors.Muted) }
            }
        }
    }
}
