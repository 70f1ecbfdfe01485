package net.fenrelio.karlheinz

import android.app.Application
import androidx.work.Configuration

/**
 * Lets WorkManager initialise on demand (WorkManager.getInstance), without the androidx.startup
 * content provider, on a device and under Robolectric alike.
 */
class KarlHeinzApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
