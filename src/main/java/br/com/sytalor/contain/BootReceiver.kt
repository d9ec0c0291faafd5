/*
 * Starts MainActivity after the device boots, but only if a configuration is saved with autoStart
 * enabled. Other broadcast actions and a missing config do nothing. The launch is marked with a
 * boot extra, and launch failures are logged instead of thrown.
 */
package br.com.sytalor.contain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val repository = ConfigRepository(context)
        val config = repository.load()
        if (!repository.isConfigured() || config?.autoStart != true) return

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(MainActivity.EXTRA_STARTED_FROM_BOOT, true)
        }

        runCatching { context.startActivity(launchIntent) }
            .onFailure { Log.e(TAG, "Unable to start Conta-In after boot", it) }
    }

    private companion object {
        const val TAG = "ContaInBoot"
    }
}
