package com.pririren.simplatform

/**
 * Gives each SIM a stable id: its ICCID when the OS hands it out, else "slot<slot>_sub<subId>"
 * (since Android 10 only carrier apps read the ICCID, so most installs use the fallback).
 */
object SimIdentifierManager {

    fun getUniqueSimId(sim: SimData): String =
        getUniqueSimId(sim.iccid, sim.slotIndex, sim.subscriptionId)

    fun getUniqueSimId(iccid: String?, slotIndex: Int, subscriptionId: Int): String =
        iccid?.takeIf { it.isNotBlank() } ?: "slot${slotIndex}_sub${subscriptionId}"
}
