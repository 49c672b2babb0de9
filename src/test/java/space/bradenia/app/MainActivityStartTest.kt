/*
 * Launches MainActivity with only the software keystore provider set up, and checks that the
 * onboarding text "Private by default" is displayed. The scenario is closed by use as soon as the
 * check ends.
 */
package space.bradenia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Installs the software keystore provider before every test, ahead of the activity launch.
     */
    @Before fun setUp() = SoftwareKeyStoreProvider.install()

    @Test
    fun freshStartShowsOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Private by default").assertIsDisplayed()
        }
    }
}
