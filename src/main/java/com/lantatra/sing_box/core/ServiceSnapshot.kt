/*
 * Captures service status, start time, error and generation; toMap reports startedAt only while
 * Started and leaves generation out.
 */
package com.lantatra.sing_box.core

data class ServiceSnapshot(
    val status: ServiceStatus,
    val startedAt: Long?,
    val error: String?,
    val generation: Long,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "status" to status.wire,
        "startedAt" to (if (status == ServiceStatus.Started) startedAt else null),
        "error" to error,
    )
}
