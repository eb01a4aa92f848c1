package com.pririren.simplatform

/**
 * The key of one SIM's setting in PririrenSimPlatformPrefs, e.g. its "data_limit_mobile" or
 * "data_limit_roaming" (MB as a String): "<SIM id>_<suffix>", with the SIM id from
 * SimIdentifierManager (ICCID when known, else slot and subscription).
 */
fun getSimPrefKey(iccid: String?, slotIndex: Int, subscriptionId: Int, suffix: String): String =
    "${SimIdentifierManager.getUniqueSimId(iccid, slotIndex, subscriptionId)}_$suffix"
