/*
 * Holds one telemetry entry, a byte delta for a SIM, project and carrier, with a random UUID id
 * unless one is given.
 */
package com.pririren.simplatform

import java.util.UUID

data class MinuteTelemetryRecord(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: String,
    val date: String,
    val simId: String,
    val privateKey: String,
    val project: String,
    val carrier: String,
    val deltaBytes: Long
)
