package space.bradenia.app.share

import androidx.compose.runtime.MutableState
import space.bradenia.app.data.GroupSummary

private inline fun ToggleGroupSelection(
    on: Boolean,
    g: GroupSummary,
    selectedGroups: MutableState<Set<String>>,
) {
    // When on is true the groupId is removed, otherwise added. A new set is assigned, so observers
    // of the state see the change.
    selectedGroups.value = if (on) selectedGroups.value - g.groupId else selectedGroups.value + g.groupId
}
