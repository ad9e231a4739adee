/*
 * Builds two identifying strings at startup: a JSON description of the app's signing certificates
 * and a device id string. initWith must run before signature or uuid is read, since both are
 * lateinit. Each signature becomes a small map holding its hash code and its X.509 issuer and
 * serial number, or the error message if parsing fails. These maps are keyed by array index inside
 * one JSON object.
 */
package com.cysalor.kiosk.utilsobj

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import org.json.JSONObject

object SigUtilObj {
    //
    // Static
    //
    lateinit var signature: String

    lateinit var uuid: String

    fun initWith(application: Application) {
        signature = getApkSignature(application)
        uuid = getUUID(application)
    }

    private fun getUUID(context: Context): String {
        // Appends the platform's ANDROID_ID to a fixed prefix, so the result follows whatever id
        // the platform reports for this device and user.
        return "103com.cysalor.kiosk${Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )}"
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun getApkSignature(context: Context): String {
        // If the package lookup fails, the array is empty and the method returns the JSON text {}.
        val arrSignatures: Array<out Signature> = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures!!
        } catch (e: PackageManager.NameNotFoundException) {
            arrayOf()
        }
        val data = HashMap<String, HashMap<String, String?>>()
        for (i in arrSignatures.indices) {
            val sig = arrSignatures[i]
            // Keys are the index as text, so two signatures produce {"0":{...},"1":{...}}.
            data["$i"] = Sig(sig).data
        }
        return JSONObject(data as Map<*, *>).toString()
    }

    private class Sig(sig: Signature) {
        val data = HashMap<String, String?>()

        init {
            // hash code of the signature
            data["h"] = String.format(Locale.US, "%d", sig.hashCode())

            // this is issuer and serial number
            val rawCert = sig.toByteArray()
            val certStream: InputStream = ByteArrayInputStream(rawCert)

            // A parse failure is stored under "e" in place of "i" and "s". It is caught inside
            // this one Sig, so the other signatures are still described.
            try {
                val certFactory = CertificateFactory.getInstance("X509")
                val x509Cert = certFactory.generateCertificate(certStream) as X509Certificate
                data["i"] = x509Cert.issuerDN.toString()
                data["s"] = x509Cert.serialNumber.toString()
            } catch (e: Exception) {
                data["e"] = e.message
            }
        }
    }
}
