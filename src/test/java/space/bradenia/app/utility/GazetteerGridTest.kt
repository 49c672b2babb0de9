package space.bradenia.app.utility

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.bradenia.app.util.GridReference

class GazetteerGridTest {
    @Test
    fun nearestCityAndGridReferenceForACoordinate() {
        val (city, km) = OfflineGazetteer.nearest(28.63, 77.22)!!
        assertEquals("Delhi", city.name)
        // The nearest city is within 5 km of the point.
        assertTrue(km < 5.0)

        // UTM of Delhi is 43R 715980 E 3167205 N; the grid reference is given in 100 m units.
        val grid = Regex("""Z(\d+) (\d+)e (\d+)n""").matchEntire(GridReference.fromLatLon(28.6139, 77.2090))!!
        assertEquals("43", grid.groupValues[1])
        // 715980 m / 100 = 7159.8; tolerance 10 units, i.e. 1 km.
        assertEquals(7159.8, grid.groupValues[2].toDouble(), 10.0)
    }
}
