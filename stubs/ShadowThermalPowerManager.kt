/*
 * Stands in for the thermal service behind PowerManager: a shadow of android.os.PowerManager that
 * accepts addThermalStatusListener(Executor, listener) (stock Robolectric throws "Listener failed to
 * set") by handing it to ShadowPowerManager's one-argument form, wrapped to run on the executor.
 * ShadowPowerManager.setCurrentThermalStatus then reaches it; removeThermalStatusListener undoes it.
 */
package com.prinonex.hunter.stubs

import android.os.PowerManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

@Implements(PowerManager::class)
class ShadowThermalPowerManager : ShadowPowerManager() {
    private val onExecutor = ConcurrentHashMap<Any, PowerManager.OnThermalStatusChangedListener>()

    @Implementation
    protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) {
        val wrapped = PowerManager.OnThermalStatusChangedListener { status ->
            executor.execute { listener.onThermalStatusChanged(status) }
        }
        onExecutor[listener] = wrapped
        super.addThermalStatusListener(wrapped)
    }

    @Implementation
    override fun removeThermalStatusListener(listener: Any) {
        super.removeThermalStatusListener(onExecutor.remove(listener) ?: listener)
    }
}
