/*
 * Renders the compass, barometer and speed-tracker screens in Robolectric activities and feeds
 * them readings through the shadow sensor and location managers, then checks the numbers shown.
 * show builds a ComponentActivity, keeps its controller for closing after the test, sets the
 * content and waits for idle. sensor registers a shadow sensor of the given type with the manager.
 * Each test adds its sensors or enables GPS before calling show, so they exist when the screen
 * starts listening.
 */
package space.bradenia.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import space.bradenia.app.util.MagneticDeclination
import kotlin.math.roundToInt

/** The sensor tools compute from what the device's sensors and GPS report. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilityToolScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    // A screen left open keeps its recomposer busy, and later tests in this JVM never get idle.
    @After fun closeScreens() = opened.forEach { it.close() }

    private fun show(content: @Composable () -> Unit) {
        // setup() takes the activity through create, start and resume before the content is set.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get().setContent { content() }
        compose.waitForIdle()
    }

    /**
     * Adds the sensor to the shadow manager so a lookup of that type finds it.
     */
    private fun sensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    @Test
    fun compassShowsMagneticAndTrueHeadingForTheField() {
        val mag = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val accel = sensor(Sensor.TYPE_ACCELEROMETER)
        show { CompassScreen(onBack = {}) }
        // Phone lying flat; the horizontal field points along the phone's -x axis: facing east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, 0f, 9.81f)).build())
        // With gravity along +z, field × gravity = (-20, 0, -40) × (0, 0, 9.81) = (0, 196.2, 0).
        // East therefore lies along the phone's +y axis, and the top of the phone points east:
        // 90°.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, floatArrayOf(-20f, 0f, -40f)).build())
        compose.waitForIdle()

        // The expected texts are built with the same MagneticDeclination helpers at 28.6 N 77.2 E.
        // The test therefore checks what the screen shows, not the declination model. The % 360
        // turns a rounded 360 into 0.
        val dec = MagneticDeclination.estimateDegrees(28.6, 77.2)
        val trueDeg = MagneticDeclination.trueHeading(90f, dec).roundToInt() % 360
        compose.onNodeWithText("$trueDeg° true").assertExists()
        compose.onNodeWithText("mag 90° · dec ${"%.1f".format(dec)}°", substring = true).assertExists()
    }

    @Test
    fun barometerShowsAltitudeFromPressure() {
        val baro = sensor(Sensor.TYPE_PRESSURE)
        show { BarometerAltitudeScreen(onBack = {}) }
        // 898.76 hPa is the standard atmosphere at 1000 m.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, floatArrayOf(898.76f)).build())
        compose.waitForIdle()
        // 898.76 hPa is 1000 m in the standard atmosphere, and 1000 m / 0.3048 = 3280.8 ft, shown
        // rounded as 3281.
        compose.onNodeWithText("1000.0 m").assertExists()
        compose.onNodeWithText("3281 ft").assertExists()
    }

    @Test
    fun speedTrackerConvertsGpsSpeedToEachUnit() {
        // Location permission and the GPS provider must be in place before tracking starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        show { SpeedTrackerScreen(onBack = {}) }
        compose.onNodeWithText("START TRACKING").performClick()
        compose.waitForIdle()
        // Location.speed is in metres per second.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 28.6; longitude = 77.2; speed = 10f; time = System.currentTimeMillis()
        })
        compose.waitForIdle()
        // 10 m/s × 3.6 = 36.0 km/h; × 2.23694 = 22.4 mph; × 1.94384 = 19.4 kn.
        compose.onNodeWithText("36.0").assertExists()
        compose.onNodeWithText("mph").performClick()
        compose.onNodeWithText("22.4").assertExists()
        compose.onNodeWithText("kn").performClick()
        compose.onNodeWithText("19.4").assertExists()
    }
}
