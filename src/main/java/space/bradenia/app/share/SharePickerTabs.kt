package space.bradenia.app.share

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private inline fun SharePickerTabs(tab: MutableIntState) {
    // Only the values 0 and 1 are ever written, and each tab's selected flag reads the same state,
    // so exactly one tab shows as selected.
    Tab(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, text = {})
    Tab(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, text = {})
}
