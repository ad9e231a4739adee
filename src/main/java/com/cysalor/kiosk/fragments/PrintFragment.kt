/*
 * Shows the current order's offer on screen and prints a matching receipt. If there is no offer,
 * or the printer is not ready, it calls cancelOrder(false) instead. onCreateView fills the bound
 * views from AppState.liveOrder and starts printing right away. onViewCreated clears the live
 * order six seconds later, and onDestroyView drops the binding and asks the printer to retract.
 */
package com.cysalor.kiosk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes

import com.cysalor.kiosk.AppManager
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.Constants
import com.cysalor.kiosk.R
import com.cysalor.kiosk.databinding.FragmentPrintBinding
import com.cysalor.kiosk.errors.AppError
import com.cysalor.kiosk.models.Order
import com.cysalor.kiosk.printer.PrinterInterface
import com.cysalor.kiosk.printer.PrinterInterface.Alignment
import com.cysalor.kiosk.printer.PrinterInterface.Size
import com.cysalor.kiosk.utilsobj.DebugUtilObj

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrintFragment : AbsFragment() {

  /**
   * Built once per fragment with the device locale and used to stamp the current time in the
   * receipt header.
   */
  private val dateFormat: DateFormat =
    SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault())

  /**
   * Non-null only between onCreateView and onDestroyView, so the view tree is not held after
   * destruction.
   */
  private var binding: FragmentPrintBinding? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = FragmentPrintBinding.inflate(inflater)
    // A missing order or a missing offer both reach the elvis branch, which cancels instead of
    // filling views or printing.
    binding?.let { b ->
      AppState.liveOrder.value?.offer?.let {
        b.eta.text = getString(R.string.format_minutes, it.eta)
        b.taxiFirm.text = it.taxiFirm
        b.callSign.text = it.callSign
        b.licenseNumber.text = it.license
        b.fare.text = String.format(Locale.getDefault(), "%s RON", it.fare)
        // The screen adds the "+4" prefix to the phone, but the printed receipt uses offer.phone
        // as stored.
        b.phone.text = String.format(Locale.getDefault(), "+4%s", it.phone)
        // Printing runs during view creation, so a receipt is printed each time this view is
        // created.
        printOffer(it)
      } ?: kotlin.run { cancelOrder(false) }
    }
    return binding!!.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Six seconds after the view appears, the live order is cleared.
    handler.postDelayed({
      AppState.liveOrder.value = null
    }, 6000)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
    // The printer is retracted whenever this view is torn down.
    PrinterInterface.instance?.retract()
  }

  private fun printLabelText(pi: PrinterInterface, @StringRes stringRes: Int, message: String) {
    // The label and colon are left-justified in 10 characters, so "ETA:" becomes "ETA:" plus 6
    // spaces. Values then line up as long as every label is shorter than 10 characters.
    pi.writeText(String.format("%-10s %s\n", "${getString(stringRes)}:", message))
  }

  private fun printOffer(offer: Order.Offer) {
    // A printer that is not ready records the PRINTER error and cancels the order instead of
    // printing.
    if (!PrinterInterface.isReady()) {
      DebugUtilObj.e(logTag, "printer not ready")
      AppManager.setError(AppError.PRINTER)
      cancelOrder(false)
    } else {
      // Font size, alignment and bold are set before each block of writeText calls. Bold is set
      // once and stays true for the whole receipt here.
      PrinterInterface.instance?.apply {
        fontSize = Size.TXT_2
        alignment = Alignment.CENTER
        bold = true
        writeText(getString(R.string.star_taxi))
        fontSize = Size.TXT_0
        writeText(getString(R.string.print_id, dateFormat.format(Date()), offer.orderId))

        fontSize = Size.TXT_1
        alignment = Alignment.LEFT

        val fare = String.format("%s %s", offer.fare, getString(R.string.order_fare_info))
        val eta = getString(R.string.format_eta_min, offer.eta)

        printLabelText(this, R.string.eta, eta)
        printLabelText(this, R.string.call_sign, offer.callSign)
        printLabelText(this, R.string.taxi_firm, offer.taxiFirm)
        printLabelText(this, R.string.license_number, offer.license)
        printLabelText(this, R.string.fare, fare)
        printLabelText(this, R.string.phone, offer.phone)

        alignment = Alignment.CENTER
        fontSize = Size.TXT_0
        writeText(getString(R.string.print_disclaimer))
        writeText(getString(R.string.print_contact))
        writeText("\n \n")
        // Called only after all the receipt text has been written.
        present()
      }
    }
  }

}
