/*
 * Holds a fixed, in-memory table of world cities with decimal-degree coordinates and answers
 * proximity queries against it. Both lookups scan every city and feed the caller's point and each
 * city's coordinates through haversineKm, so lookup cost grows with the table size. nearest keeps
 * only the single minimum and then computes the winner's distance a second time to pair it with
 * the city. nearestN pairs every city with its distance, sorts the whole list and trims it to the
 * requested count. The table is a read-only val built once with the object, so the public calls
 * share no mutable state and can run in any order.
 */
package space.bradenia.app.utility

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Built-in offline gazetteer: major cities worldwide with fixed
 *  coordinates. [nearest] finds the closest city by haversine distance. */
object OfflineGazetteer {

    /**
     * Latitudes are positive north and negative south, and longitudes are positive east and
     * negative west, for example New York at -74.0060 or Sydney at -33.8688. All values are in
     * degrees; haversineKm converts them to radians itself. Names are not unique: "Hyderabad"
     * appears once for India and once for Pakistan, so callers must use the country field to tell
     * them apart. List order breaks ties. minByOrNull returns the first city with the smallest
     * distance, and sortedBy is stable, so cities at equal distances keep this order. Because the
     * literal is non-empty, nearest cannot return null as written.
     */
    private val cities: List<GazetteerCity> = listOf(
        // ---- India ----
        GazetteerCity("Mumbai", "India", 19.0760, 72.8777), GazetteerCity("Delhi", "India", 28.6139, 77.2090),
        GazetteerCity("Bengaluru", "India", 12.9716, 77.5946), GazetteerCity("Hyderabad", "India", 17.3850, 78.4867),
        GazetteerCity("Chennai", "India", 13.0827, 80.2707), GazetteerCity("Kolkata", "India", 22.5726, 88.3639),
        GazetteerCity("Pune", "India", 18.5204, 73.8567), GazetteerCity("Ahmedabad", "India", 23.0225, 72.5714),
        GazetteerCity("Jaipur", "India", 26.9124, 75.7873), GazetteerCity("Surat", "India", 21.1702, 72.8311),
        GazetteerCity("Lucknow", "India", 26.8467, 80.9462), GazetteerCity("Kanpur", "India", 26.4499, 80.3319),
        GazetteerCity("Nagpur", "India", 21.1458, 79.0882), GazetteerCity("Indore", "India", 22.7196, 75.8577),
        GazetteerCity("Thane", "India", 19.2183, 72.9781), GazetteerCity("Bhopal", "India", 23.2599, 77.4126),
        GazetteerCity("Visakhapatnam", "India", 17.6868, 83.2185), GazetteerCity("Patna", "India", 25.5941, 85.1376),
        GazetteerCity("Vadodara", "India", 22.3072, 73.1812), GazetteerCity("Ghaziabad", "India", 28.6692, 77.4538),
        GazetteerCity("Ludhiana", "India", 30.9010, 75.8573), GazetteerCity("Agra", "India", 27.1767, 78.0081),
        GazetteerCity("Nashik", "India", 19.9975, 73.7898), GazetteerCity("Faridabad", "India", 28.4089, 77.3178),
        GazetteerCity("Meerut", "India", 28.9845, 77.7064), GazetteerCity("Rajkot", "India", 22.3039, 70.8022),
        GazetteerCity("Varanasi", "India", 25.3176, 82.9739), GazetteerCity("Srinagar", "India", 34.0837, 74.7973),
        GazetteerCity("Amritsar", "India", 31.6340, 74.8723), GazetteerCity("Chandigarh", "India", 30.7333, 76.7794),
        GazetteerCity("Coimbatore", "India", 11.0168, 76.9558), GazetteerCity("Kochi", "India", 9.9312, 76.2673),
        GazetteerCity("Thiruvananthapuram", "India", 8.5241, 76.9366), GazetteerCity("Madurai", "India", 9.9252, 78.1198),
        GazetteerCity("Guwahati", "India", 26.1445, 91.7362), GazetteerCity("Bhubaneswar", "India", 20.2961, 85.8245),
        GazetteerCity("Ranchi", "India", 23.3441, 85.3096), GazetteerCity("Raipur", "India", 21.2514, 81.6296),
        GazetteerCity("Dehradun", "India", 30.3165, 78.0322), GazetteerCity("Shimla", "India", 31.1048, 77.1734),
        GazetteerCity("Goa (Panaji)", "India", 15.4909, 73.8278), GazetteerCity("Mysuru", "India", 12.2958, 76.6394),
        GazetteerCity("Mangaluru", "India", 12.9141, 74.8560), GazetteerCity("Tiruchirappalli", "India", 10.7905, 78.7047),
        GazetteerCity("Jodhpur", "India", 26.2389, 73.0243), GazetteerCity("Udaipur", "India", 24.5854, 73.7125),
        GazetteerCity("Gwalior", "India", 26.2183, 78.1828), GazetteerCity("Jabalpur", "India", 23.1815, 79.9864),
        GazetteerCity("Aurangabad", "India", 19.8762, 75.3433), GazetteerCity("Noida", "India", 28.5355, 77.3910),
        GazetteerCity("Gurugram", "India", 28.4595, 77.0266), GazetteerCity("Howrah", "India", 22.5958, 88.2636),
        GazetteerCity("Allahabad (Prayagraj)", "India", 25.4358, 81.8463), GazetteerCity("Jamshedpur", "India", 22.8046, 86.2029),
        GazetteerCity("Cuttack", "India", 20.4625, 85.8830), GazetteerCity("Kozhikode", "India", 11.2588, 75.7804),
        GazetteerCity("Tirupati", "India", 13.6288, 79.4192), GazetteerCity("Vijayawada", "India", 16.5062, 80.6480),
        GazetteerCity("Warangal", "India", 17.9689, 79.5941), GazetteerCity("Guntur", "India", 16.3067, 80.4365),
        GazetteerCity("Solapur", "India", 17.6599, 75.9064), GazetteerCity("Kolhapur", "India", 16.7050, 74.2433),
        GazetteerCity("Hubballi", "India", 15.3647, 75.1240), GazetteerCity("Belagavi", "India", 15.8497, 74.4977),
        GazetteerCity("Jammu", "India", 32.7266, 74.8570), GazetteerCity("Leh", "India", 34.1526, 77.5771),
        GazetteerCity("Port Blair", "India", 11.6234, 92.7265), GazetteerCity("Shillong", "India", 25.5788, 91.8933),
        GazetteerCity("Imphal", "India", 24.8170, 93.9368), GazetteerCity("Aizawl", "India", 23.7271, 92.7176),
        GazetteerCity("Kohima", "India", 25.6751, 94.1086), GazetteerCity("Itanagar", "India", 27.0844, 93.6053),
        GazetteerCity("Gangtok", "India", 27.3389, 88.6065), GazetteerCity("Agartala", "India", 23.8315, 91.2868),
        // ---- Pakistan / Bangladesh / Nepal / Sri Lanka / Maldives ----
        GazetteerCity("Karachi", "Pakistan", 24.8607, 67.0011), GazetteerCity("Lahore", "Pakistan", 31.5204, 74.3587),
        GazetteerCity("Islamabad", "Pakistan", 33.6844, 73.0479), GazetteerCity("Faisalabad", "Pakistan", 31.4504, 73.1350),
        GazetteerCity("Rawalpindi", "Pakistan", 33.5651, 73.0169), GazetteerCity("Multan", "Pakistan", 30.1575, 71.5249),
        GazetteerCity("Hyderabad", "Pakistan", 25.3960, 68.3578), GazetteerCity("Gujranwala", "Pakistan", 32.1877, 74.1945),
        GazetteerCity("Peshawar", "Pakistan", 34.0151, 71.5249), GazetteerCity("Quetta", "Pakistan", 30.1798, 66.9750),
        GazetteerCity("Sialkot", "Pakistan", 32.4945, 74.5229), GazetteerCity("Bahawalpur", "Pakistan", 29.4000, 71.6833),
        GazetteerCity("Sargodha", "Pakistan", 32.0836, 72.6711), GazetteerCity("Sukkur", "Pakistan", 27.7052, 68.8574),
        GazetteerCity("Sheikhupura", "Pakistan", 31.7167, 73.9850), GazetteerCity("Mardan", "Pakistan", 34.1986, 72.0404),
        GazetteerCity("Dhaka", "Bangladesh", 23.8103, 90.4125), GazetteerCity("Chittagong", "Bangladesh", 22.3569, 91.7832),
        GazetteerCity("Khulna", "Bangladesh", 22.8456, 89.5403), GazetteerCity("Rajshahi", "Bangladesh", 24.3745, 88.6042),
        GazetteerCity("Sylhet", "Bangladesh", 24.8949, 91.8687), GazetteerCity("Barisal", "Bangladesh", 22.7010, 90.3535),
        GazetteerCity("Rangpur", "Bangladesh", 25.7439, 89.2752), GazetteerCity("Comilla", "Bangladesh", 23.4607, 91.1809),
        GazetteerCity("Mymensingh", "Bangladesh", 24.7471, 90.4203), GazetteerCity("Narayanganj", "Bangladesh", 23.6238, 90.4990),
        GazetteerCity("Gazipur", "Bangladesh", 23.9999, 90.4203), GazetteerCity("Jessore", "Bangladesh", 23.1667, 89.2167),
        GazetteerCity("Kathmandu", "Nepal", 27.7172, 85.3240),
        GazetteerCity("Colombo", "Sri Lanka", 6.9271, 79.8612),
        GazetteerCity("Male", "Maldives", 4.1755, 73.5093),
        // ---- Middle East ----
        GazetteerCity("Dubai", "UAE", 25.2048, 55.2708), GazetteerCity("Abu Dhabi", "UAE", 24.4539, 54.3773),
        GazetteerCity("Riyadh", "Saudi Arabia", 24.7136, 46.6753), GazetteerCity("Jeddah", "Saudi Arabia", 21.4858, 39.1925),
        GazetteerCity("Doha", "Qatar", 25.2854, 51.5310), GazetteerCity("Kuwait City", "Kuwait", 29.3759, 47.9774),
        GazetteerCity("Tehran", "Iran", 35.6892, 51.3890),
        GazetteerCity("Istanbul", "Turkey", 41.0082, 28.9784), GazetteerCity("Ankara", "Turkey", 39.9334, 32.8597),
        // ---- Southeast Asia ----
        GazetteerCity("Singapore", "Singapore", 1.3521, 103.8198),
        GazetteerCity("Kuala Lumpur", "Malaysia", 3.1390, 101.6869),
        GazetteerCity("Bangkok", "Thailand", 13.7563, 100.5018),
        GazetteerCity("Jakarta", "Indonesia", -6.2088, 106.8456), GazetteerCity("Surabaya", "Indonesia", -7.2575, 112.7521),
        GazetteerCity("Bandung", "Indonesia", -6.9175, 107.6191), GazetteerCity("Medan", "Indonesia", 3.5952, 98.6722),
        GazetteerCity("Semarang", "Indonesia", -6.9667, 110.4167), GazetteerCity("Makassar", "Indonesia", -5.1477, 119.4327),
        GazetteerCity("Palembang", "Indonesia", -2.9909, 104.7566), GazetteerCity("Depok", "Indonesia", -6.4025, 106.7942),
        GazetteerCity("Tangerang", "Indonesia", -6.1783, 106.6319), GazetteerCity("Bekasi", "Indonesia", -6.2383, 106.9756),
        GazetteerCity("Bogor", "Indonesia", -6.5950, 106.8166), GazetteerCity("Batam", "Indonesia", 1.0456, 104.0305),
        GazetteerCity("Pekanbaru", "Indonesia", 0.5333, 101.4500), GazetteerCity("Padang", "Indonesia", -0.9471, 100.4172),
        GazetteerCity("Malang", "Indonesia", -7.9666, 112.6326), GazetteerCity("Denpasar", "Indonesia", -8.6705, 115.2126),
        GazetteerCity("Yogyakarta", "Indonesia", -7.7956, 110.3695), GazetteerCity("Balikpapan", "Indonesia", -1.2379, 116.8529),
        GazetteerCity("Manado", "Indonesia", 1.4748, 124.8421),
        GazetteerCity("Manila", "Philippines", 14.5995, 120.9842),
        GazetteerCity("Ho Chi Minh City", "Vietnam", 10.8231, 106.6297), GazetteerCity("Hanoi", "Vietnam", 21.0278, 105.8342),
        GazetteerCity("Hong Kong", "China", 22.3193, 114.1694),
        // ---- East Asia ----
        GazetteerCity("Shanghai", "China", 31.2304, 121.4737), GazetteerCity("Beijing", "China", 39.9042, 116.4074),
        GazetteerCity("Guangzhou", "China", 23.1291, 113.2644), GazetteerCity("Shenzhen", "China", 22.5431, 114.0579),
        GazetteerCity("Chengdu", "China", 30.5728, 104.0668), GazetteerCity("Chongqing", "China", 29.4316, 106.9123),
        GazetteerCity("Wuhan", "China", 30.5928, 114.3055), GazetteerCity("Xi'an", "China", 34.3416, 108.9398),
        GazetteerCity("Hangzhou", "China", 30.2741, 120.1551), GazetteerCity("Nanjing", "China", 32.0603, 118.7969),
        GazetteerCity("Tianjin", "China", 39.3434, 117.3616), GazetteerCity("Shenyang", "China", 41.8057, 123.4315),
        GazetteerCity("Qingdao", "China", 36.0671, 120.3826), GazetteerCity("Zhengzhou", "China", 34.7466, 113.6254),
        GazetteerCity("Dalian", "China", 38.9140, 121.6147), GazetteerCity("Kunming", "China", 25.0389, 102.7183),
        GazetteerCity("Xiamen", "China", 24.4798, 118.0894), GazetteerCity("Suzhou", "China", 31.2989, 120.5853),
        GazetteerCity("Harbin", "China", 45.8038, 126.5350), GazetteerCity("Jinan", "China", 36.6512, 117.1201),
        GazetteerCity("Tokyo", "Japan", 35.6762, 139.6503), GazetteerCity("Osaka", "Japan", 34.6937, 135.5023),
        GazetteerCity("Seoul", "South Korea", 37.5665, 126.9780),
        GazetteerCity("Taipei", "Taiwan", 25.0330, 121.5654),
        // ---- Europe ----
        GazetteerCity("London", "UK", 51.5074, -0.1278), GazetteerCity("Manchester", "UK", 53.4808, -2.2426),
        GazetteerCity("Paris", "France", 48.8566, 2.3522),
        GazetteerCity("Berlin", "Germany", 52.5200, 13.4050), GazetteerCity("Munich", "Germany", 48.1351, 11.5820),
        GazetteerCity("Frankfurt", "Germany", 50.1109, 8.6821),
        GazetteerCity("Amsterdam", "Netherlands", 52.3676, 4.9041),
        GazetteerCity("Brussels", "Belgium", 50.8503, 4.3517),
        GazetteerCity("Zurich", "Switzerland", 47.3769, 8.5417), GazetteerCity("Geneva", "Switzerland", 46.2044, 6.1432),
        GazetteerCity("Rome", "Italy", 41.9028, 12.4964), GazetteerCity("Milan", "Italy", 45.4642, 9.1900),
        GazetteerCity("Madrid", "Spain", 40.4168, -3.7038), GazetteerCity("Barcelona", "Spain", 41.3851, 2.1734),
        GazetteerCity("Lisbon", "Portugal", 38.7223, -9.1393),
        GazetteerCity("Vienna", "Austria", 48.2082, 16.3738),
        GazetteerCity("Prague", "Czechia", 50.0755, 14.4378),
        GazetteerCity("Warsaw", "Poland", 52.2297, 21.0122),
        GazetteerCity("Stockholm", "Sweden", 59.3293, 18.0686),
        GazetteerCity("Oslo", "Norway", 59.9139, 10.7522),
        GazetteerCity("Copenhagen", "Denmark", 55.6761, 12.5683),
        GazetteerCity("Helsinki", "Finland", 60.1699, 24.9384),
        GazetteerCity("Dublin", "Ireland", 53.3498, -6.2603),
        GazetteerCity("Athens", "Greece", 37.9838, 23.7275),
        GazetteerCity("Moscow", "Russia", 55.7558, 37.6173),
        // ---- Africa ----
        GazetteerCity("Cairo", "Egypt", 30.0444, 31.2357),
        GazetteerCity("Lagos", "Nigeria", 6.5244, 3.3792),
        GazetteerCity("Nairobi", "Kenya", -1.2921, 36.8219),
        GazetteerCity("Johannesburg", "South Africa", -26.2041, 28.0473),
        GazetteerCity("Cape Town", "South Africa", -33.9249, 18.4241),
        GazetteerCity("Casablanca", "Morocco", 33.5731, -7.5898),
        // ---- Americas ----
        GazetteerCity("New York", "USA", 40.7128, -74.0060), GazetteerCity("Los Angeles", "USA", 34.0522, -118.2437),
        GazetteerCity("Chicago", "USA", 41.8781, -87.6298), GazetteerCity("San Francisco", "USA", 37.7749, -122.4194),
        GazetteerCity("Seattle", "USA", 47.6062, -122.3321), GazetteerCity("Boston", "USA", 42.3601, -71.0589),
        GazetteerCity("Washington DC", "USA", 38.9072, -77.0369), GazetteerCity("Houston", "USA", 29.7604, -95.3698),
        GazetteerCity("Miami", "USA", 25.7617, -80.1918), GazetteerCity("Dallas", "USA", 32.7767, -96.7970),
        GazetteerCity("Austin", "USA", 30.2672, -97.7431), GazetteerCity("San Diego", "USA", 32.7157, -117.1611),
        GazetteerCity("Denver", "USA", 39.7392, -104.9903), GazetteerCity("Phoenix", "USA", 33.4484, -112.0740),
        GazetteerCity("Atlanta", "USA", 33.7490, -84.3880), GazetteerCity("Philadelphia", "USA", 39.9526, -75.1652),
        GazetteerCity("Detroit", "USA", 42.3314, -83.0458), GazetteerCity("Minneapolis", "USA", 44.9778, -93.2650),
        GazetteerCity("Portland", "USA", 45.5152, -122.6784), GazetteerCity("Las Vegas", "USA", 36.1699, -115.1398),
        GazetteerCity("Orlando", "USA", 28.5383, -81.3792), GazetteerCity("New Orleans", "USA", 29.9511, -90.0715),
        GazetteerCity("Nashville", "USA", 36.1627, -86.7816), GazetteerCity("Salt Lake City", "USA", 40.7608, -111.8910),
        GazetteerCity("Toronto", "Canada", 43.6532, -79.3832), GazetteerCity("Vancouver", "Canada", 49.2827, -123.1207),
        GazetteerCity("Montreal", "Canada", 45.5017, -73.5673),
        GazetteerCity("Mexico City", "Mexico", 19.4326, -99.1332),
        GazetteerCity("Sao Paulo", "Brazil", -23.5505, -46.6333), GazetteerCity("Rio de Janeiro", "Brazil", -22.9068, -43.1729),
        GazetteerCity("Buenos Aires", "Argentina", -34.6037, -58.3816),
        GazetteerCity("Santiago", "Chile", -33.4489, -70.6693),
        GazetteerCity("Lima", "Peru", -12.0464, -77.0428),
        GazetteerCity("Bogota", "Colombia", 4.7110, -74.0721),
        // ---- Oceania ----
        GazetteerCity("Sydney", "Australia", -33.8688, 151.2093), GazetteerCity("Melbourne", "Australia", -37.8136, 144.9631),
        GazetteerCity("Brisbane", "Australia", -27.4698, 153.0251), GazetteerCity("Perth", "Australia", -31.9505, 115.8605),
        GazetteerCity("Auckland", "New Zealand", -36.8485, 174.7633),
        GazetteerCity("Wellington", "New Zealand", -41.2865, 174.7762),
    )

    /** Nearest gazetteer city by haversine distance, paired with that
     *  distance in km, or null if the list were empty. There is no distance
     *  cap: any fix matches its closest city. */
    fun nearest(lat: Double, lon: Double): Pair<GazetteerCity, Double>? =
        cities.minByOrNull { haversineKm(lat, lon, it.lat, it.lon) }
            ?.let { it to haversineKm(lat, lon, it.lat, it.lon) }

    /** The [n] closest cities (at least one), sorted by distance in km. */
    fun nearestN(lat: Double, lon: Double, n: Int = 3): List<Pair<GazetteerCity, Double>> =
        cities.map { it to haversineKm(lat, lon, it.lat, it.lon) }
            .sortedBy { it.second }
            .take(n.coerceAtLeast(1))

    /**
     * Returns the size of the immutable table, so the value is the same on every call for the life
     * of the process. It is also the most entries nearestN can return, since take stops at the end
     * of the list when n is larger.
     */
    fun cityCount(): Int = cities.size

    /**
     * Gives the great-circle distance in kilometres between two points given in degrees, treating
     * the Earth as a sphere. Worked example: take two points on the equator one degree of
     * longitude apart. dLat is 0 and dLon is about 0.017453 rad, so a = sin²(0.0087266), which is
     * about 7.615e-5. Then c is about 0.017453, and R·c comes to about 111.19 km. The result is
     * symmetric in its two points and is never negative. nearest and nearestN depend only on its
     * ordering, so any monotone change to the formula would leave their rankings the same.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in kilometres. Every returned distance is linear in this constant, so
        // changing it rescales all distances but keeps the nearest-city rankings the same.
        val R = 6371.0
        // kotlin.math sin and cos expect radians, so the degree difference is converted before it
        // is halved. The latitudes themselves are converted separately on the cos terms below.
        val dLat = Math.toRadians(lat2 - lat1)
        // The longitude difference is not wrapped into -180..180, and it does not need to be. For
        // points at 179 and -179, dLon is -358°, and sin²(-179°) equals sin²(1°), which is the
        // same value the short 2° difference would give. The haversine term is periodic in this
        // way, so distances across the antimeridian come out right.
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the two points on a unit sphere. It is 0 when the
        // points coincide and 1 when they are antipodal. The cos(lat1)·cos(lat2) factor shrinks
        // the longitude contribution toward the poles, so at latitude 60° a degree of longitude
        // counts for about half as much as at the equator.
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Converts a into the central angle in radians, from 0 to π. The atan2(√a, √(1−a)) form
        // has the same meaning as 2·asin(√a). For identical points a = 0, which gives c = 0. For
        // antipodes a = 1, which gives atan2(1, 0) = π/2 and so c = π.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // Arc length is radius times central angle. The largest possible value is π·6371, about
        // 20015 km, for antipodal points. An unmatched fix far from every listed city therefore
        // still yields a finite distance to its closest entry.
        return R * c
    }
}
