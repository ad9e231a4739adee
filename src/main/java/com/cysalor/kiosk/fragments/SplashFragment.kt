/*
 * Acts as a startup gate driven by AppState.liveError. While an error is set, it shows a label for
 * it, re-runs the admin, printer and user checks, and reports the error as "kioskStatus" over the
 * websocket. checkErrors re-posts the current error after 3 seconds, so the checks repeat until
 * the observed value is null. A null error reports an empty status and navigates to the order
 * screen.
 */
package com.cysalor.kiosk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer

import com.cysalor.kiosk.AppManager
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.R
import com.cysalor.kiosk.api.ApiController
import com.cysalor.kiosk.api.kiosk.ApiResponseCallback
import com.cysalor.kiosk.api.kiosk.requests.AuthRequest
import com.cysalor.kiosk.databinding.FragmentSplashBinding
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.printer.PrinterInterface
import com.cysalor.kiosk.receivers.ConnectivityReceiver
import com.cysalor.kiosk.receivers.KioskAdminReceiver
import com.cysalor.kiosk.settings.SettingsManager
import com.cysalor.kiosk.socket.SocketWsApi
import com.cysalor.kiosk.utilsobj.DebugUtilObj

class SplashFragment : AbsFragment() {

  private var binding: FragmentSplashBinding? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    binding = FragmentSplashBinding.inflate(inflater)
    return binding!!.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Observing with viewLifecycleOwner ties the observer to this view, so it stops once the view
    // is destroyed.
    AppState.liveError.observe(viewLifecycleOwner, errorObserver)
    // Clears any live order as this screen starts.
    AppState.liveOrder.value = null
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
  }

  /**
   * The property initializer runs at construction, so the observer exists before onViewCreated
   * registers it.
   */
  private val errorObserver = Observer<AppError?> {
    it?.let {
      DebugUtilObj.e(logTag, "errorObserver: $it")
      setErrorMessage(it)
      checkErrors()
      SocketWsApi.sendWsMessage("kioskStatus", hashMapOf("error" to "$it"))
    } ?: kotlin.run {
      DebugUtilObj.e(logTag, "errorObserver: null")
      SocketWsApi.sendWsMessage("kioskStatus", hashMapOf("error" to ""))
      navigate(R.id.orderFragment)
    }
  }

  private fun checkPrinter() {
    DebugUtilObj.e(logTag, "initPrinter")
    activity?.apply {
      application?.let {
        PrinterInterface.initWith(it)
        if (PrinterInterface.isReady()) {
          AppManager.clearError(AppError.PRINTER)
        } else {
          AppManager.setError(AppError.PRINTER)
        }
      }
    }
  }

  private fun checkUser() {

    //CHECK INTERNET
    if (ConnectivityReceiver.isNetworkAvailable() && !AppState.isLoggedIn) {
      // Authentication runs only when the network is up and no user is logged in. On success it
      // stores the user and clears the USER error.
      ApiController.api.postAuth(AuthRequest(SettingsManager.userId, SettingsManager.password))
        .enqueue(ApiResponseCallback { newUser ->
          AppState.liveUser.value = newUser
          AppManager.clearError(AppError.USER)
        })
    }
  }

  private fun checkAdmin() {
    if (KioskAdminReceiver.isDeviceOwner) {
      AppManager.clearError(AppError.INIT)
    } else {
      AppManager.setError(AppError.INIT)
    }
  }

  private fun checkErrors() {
    checkAdmin()
    checkPrinter()
    checkUser()
    // Removing every pending callback on this handler keeps at most one re-check queued, even when
    // the observer fires repeatedly.
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed({
      // Assigning the value to itself notifies observers again, so errorObserver re-runs with
      // whatever error remains after the checks.
      AppState.liveError.value = AppState.liveError.value
    }, 3000)
  }

  private fun setErrorMessage(error: AppError) {
    // As an expression, the when must cover every AppError value, so adding a new error requires a
    // label here.
    binding?.error?.text = when (error) {
      AppError.INIT -> "Init"
      AppError.PRINTER -> "Printer Error"
      AppError.CONNECTION -> "Connection Error"
      AppError.USER -> "User Error"
    }
  }
}
