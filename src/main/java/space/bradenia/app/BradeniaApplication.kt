package space.bradenia.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.network.ApiClient
import space.bradenia.app.network.ResilientDns

/**
 * Holds the app-wide Room database and a scope for work that must outlive a screen
 * (e.g. a share sent after its activity finished).
 */
class BradeniaApplication : Application() {
    val database: AppDatabase get() = AppDatabase.getInstance(this)
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        BradeniaCrypto.init(this)
        ApiClient.init(this)
        ResilientDns.init(this)
    }
}
