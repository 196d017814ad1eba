/*
 * Creates the shared LocalServer at process start, stores it in AppData.server and starts it, then
 * stops it on termination.
 */
package com.calmeto.liveplanet

import android.app.Application
import com.calmeto.liveplanet.data.AppData
import com.calmeto.liveplanet.server.LocalServer

class LivePlanetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppData.server = LocalServer(this)
        AppData.server?.start()
    }

    override fun onTerminate() {
        AppData.server?.stop()
        super.onTerminate()
    }
}
