package com.pelsavio.tmmssuite.scan

/** Outcome of a pattern update as the pipeline reports it. */
enum class UpdateResult2(private val code: Int) {
    SUCCESS(0),
    NO_UPDATE_NEEDED(1),
    CANCELED(2),
    NETWORK_ERROR(3),
    INSUFFICIENT_MEMORY(4),
    ANOTHER_UPDATE_RUNNING(5),
    AUTO_UPDATE_DISABLED(6),
    NON_FATAL_RESULT(7),
    NETWORK_NOT_SUITABLE(8),
    INTERNAL_ERROR(9);

    fun getCode(): Int = code
}
