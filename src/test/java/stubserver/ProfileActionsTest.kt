package stubserver

import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.bradenia.app.network.ApiClient

/** The profile-photo rules the edit-profile screen's messages rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class ProfileActionsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After fun tearDown() = StubServerHarness.stop(context)

    @Test fun twoPhotoChangesADayThenRefusedAndAPresetDropsThePhoto() = runBlocking {
        val server = StubServerHarness.start(context)
        val token = synchronized(server.state) {
            val user = StubUser("u1", "lata@example.com", "", "Lata", "IN", server.state.now())
            user.username = "lata"
            server.state.users[user.id] = user
            server.state.newSession(user, "d1").token
        }
        val photo = ByteArray(2048) { it.toByte() }
        fun upload(mimeType: String, bytes: ByteArray) = runBlocking {
            ApiClient.call("uploadAvatarBase64", mapOf(
                "mimeType" to mimeType, "sizeBytes" to bytes.size,
                "contentBase64" to Base64.getEncoder().encodeToString(bytes),
            ), token)
        }
        assertEquals("invalid_media_type", upload("image/gif", photo).optString("error"))
        assertEquals("invalid_size", upload("image/jpeg", ByteArray(61 * 1024)).optString("error"))
        assertTrue(upload("image/jpeg", photo).optBoolean("ok"))
        assertTrue(upload("image/jpeg", photo).optBoolean("ok"))
        assertEquals("avatar_change_limit_reached", upload("image/jpeg", photo).optString("error"))

        val profile = ApiClient.call("getProfile", emptyMap(), token).getJSONObject("profile")
        assertEquals("photo", profile.getString("avatar"))
        assertArrayEquals(photo, URL(profile.getString("avatarPhotoUrl")).readBytes())

        ApiClient.call("setAvatar", mapOf("avatar" to "rocket"), token)
        val after = ApiClient.call("getProfile", emptyMap(), token).getJSONObject("profile")
        assertEquals("rocket", after.getString("avatar"))
        assertTrue(after.isNull("avatarPhotoUrl"))
    }
}
