/*
 * Shared configuration: the version string from the build code, a date pattern, backend endpoints,
 * and numeric timings and sizes.
 */
package com.cysalor.kiosk

import java.util.Locale

object Constants {
    /**
     * Locale.US keeps the digits in ASCII regardless of the device locale.
     */
    val APP_VERSION = String.format(Locale.US, "%d", BuildConfig.VERSION_CODE)
    const val DATE_FORMAT = "EEE, d MMM yyyy, HH:mm:ss"

    const val apiUrl = "https://kiosk-backend.example/api/v2/"
    const val wsUrl = "wss:kiosk-backend.example/ws/"

    const val orderLifeTime = 30_000L

    const val PRINT_SPACING_SIZE = 2
    const val recreateDelay = 3_000L
    const val TIME_WAKELOCK = 500L
}
