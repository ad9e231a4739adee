/*
 * Holds process-wide observable state: the exit flag, the pending error, the logged-in user and
 * the current order, plus a clock offset. The getters derive the login state, session and zone
 * from the current user.
 */
package com.cysalor.kiosk

import androidx.lifecycle.MutableLiveData

import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.models.Order
import com.cysalor.kiosk.models.User

import java.util.concurrent.atomic.AtomicLong

object AppState {

    val liveShouldExit = MutableLiveData(false)
    /**
     * Starts with CONNECTION pending, so the app begins in an error state until that error is
     * cleared.
     */
    val liveError = MutableLiveData(AppError.CONNECTION)

    val liveUser = MutableLiveData<User?>(null)
    val liveOrder = MutableLiveData<Order?>(null)

    private val tsDelta = AtomicLong(0)

    /**
     * Server-adjusted time is the local clock plus the delta from setTsDelta. A delta of 0 gives
     * plain local time.
     */
    val timestampMillis: Long
        get() = System.currentTimeMillis() + tsDelta.get()

    val isLoggedIn: Boolean
        get() = (liveUser.value != null)

    val sessionKey: String
        get() = liveUser.value?.sessionKey ?: ""

    val zoneId: Int
        get() = liveUser.value?.zoneId ?: -1

    fun setTsDelta(delta: Long) = tsDelta.set(delta)

    fun doLogout() {
        liveUser.value = null
        liveOrder.value = null
        // Goes through setError, so USER replaces a pending error only if USER compares lower.
        AppManager.setError(AppError.USER)
    }

}
