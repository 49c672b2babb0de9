package space.bradenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.bradenia.app.Screen
import space.bradenia.app.UtilityAccess
import space.bradenia.app.ui.theme.BradeniaColors

/** The list of utility tools; each row opens its tool's screen through [onOpen]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UtilitiesScreen(onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    UtilitiesFirstOpenNotice()
    val items = UtilityAccess.tools.map { tool ->
        UtilityItem(icon = tool.icon, title = tool.title, subtitle = tool.subtitle, onClick = { onOpen(tool.screen) })
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Utilities") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp)) {
            item { UtilityDisclaimerCard() }
            items(items) { item ->
                ListItem(
                    headlineContent = { Text(item.title, color = if (item.danger) BradeniaColors.Danger else BradeniaColors.TextPrimary) },
                    supportingContent = { Text(item.subtitle, color = BradeniaColors.Muted) },
                    leadingContent = { Icon(item.icon, contentDescription = null) },
                    modifier = Modifier.clickable(onClick = item.onClick),
                )
            }
        }
    }
}
