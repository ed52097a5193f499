package com.dorlevan.webrtc.example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.dorlevan.background_call.BackgroundCallService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's launch activity. Robolectric creates no services, so this does for
 * BackgroundCallService what Android does: it creates the service, runs its start commands, binds
 * it and destroys it, each on the main looper.
 */
class HostActivity : Activity() {
    var service: ServiceController<BackgroundCallService>? = null
    private val main = Handler(Looper.getMainLooper())
    private var startId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = ComponentName(this, HostActivity::class.java)
        shadowOf(packageManager).addActivityIfNotPresent(component)
        shadowOf(packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun created(intent: Intent): ServiceController<BackgroundCallService> =
        service ?: Robolectric.buildService(BackgroundCallService::class.java, intent).also { service = it }.create()

    override fun startService(intent: Intent): ComponentName? {
        main.post { created(intent).startCommand(0, ++startId) }
        return intent.component
    }

    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        main.post { connection.onServiceConnected(intent.component!!, created(intent).get().onBind(intent)) }
        return true
    }

    override fun unbindService(connection: ServiceConnection) {
        main.post {
            val controller = service ?: return@post
            controller.unbind()
            // A started service ends once it has stopped itself (an IntentService does when
            // onHandleIntent returns) and no client is bound.
            repeat(200) { if (!shadowOf(controller.get()).isStoppedBySelf) Thread.sleep(10) }
            if (shadowOf(controller.get()).isStoppedBySelf) stopService(Intent(this, BackgroundCallService::class.java))
        }
    }

    override fun stopService(intent: Intent): Boolean {
        main.post {
            service?.destroy()
            service = null
        }
        return true
    }
}
