/*
 * Builds the shared HTTP stack for the kiosk API: an OkHttp client whose interceptors add the JSON
 * accept header, app version and session key to each request, then time the call, record the
 * server clock offset and, in debug builds, log both sides. Retrofit binds KioskApi to that client
 * through a Gson that handles only @Expose fields, trims primitive doubles and maps JSON nulls to
 * empty strings, and fromJson and toJson reuse the same Gson.
 */
package com.cysalor.kiosk.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.cysalor.kiosk.AppState
import com.cysalor.kiosk.BuildConfig
import com.cysalor.kiosk.Constants
import com.cysalor.kiosk.api.kiosk.KioskApi
import com.cysalor.kiosk.utilsobj.DebugUtilObj
import java.io.File
import java.io.IOException
import java.math.RoundingMode
import java.net.Proxy
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiController {
    private const val logTag = "ApiController"

    /**
     * Reads AppState.sessionKey anew on each request, so a key set after login reaches later calls
     * without rebuilding the client; added before responseInterceptor, so its headers are present
     * when that one logs them.
     */
    private val sessionInterceptor = Interceptor {
        val builder = it.request().newBuilder()
        builder.addHeader("Accept", "application/json")
        builder.addHeader("star-taxi-kiosk", Constants.APP_VERSION)
        builder.addHeader("api-token", AppState.sessionKey)
        it.proceed(builder.build())
    }

    private val responseInterceptor = Interceptor {
        val request = it.request()
        val t1 = System.nanoTime()
        val response = it
            .withConnectTimeout(it.connectTimeoutMillis(), TimeUnit.MILLISECONDS)
            .withReadTimeout(it.readTimeoutMillis(), TimeUnit.MILLISECONDS)
            .withWriteTimeout(it.writeTimeoutMillis(), TimeUnit.MILLISECONDS)
            .proceed(request)
        val t2 = System.nanoTime()
        updateTsDelta(response.headers())
        if (BuildConfig.BUILD_TYPE == "debug") {
            DebugUtilObj.d(logTag, String.format("%s => %s", request.method(), request.url()))
            // The session token is masked so it never ends up in the log
            DebugUtilObj.d(
                logTag,
                String.format("Headers: %s", request.headers().newBuilder().set("api-token", "***").build())
            )

            DebugUtilObj.d(
                logTag,
                String.format("Request body: %s", bodyToString(request))
            )
            // Nanoseconds to milliseconds: 123456789 ns gives 123.456789, printed as 123.5ms.
            val dt = (t2 - t1) / 1e6
            try {
                // peekBody reads a copy, leaving the body unread for the Retrofit converter.
                DebugUtilObj.d(
                    logTag, String.format(
                        Locale.US, "Received response for %s in %.1fms%n%s%s",
                        request.url(), dt, response.headers(), response.peekBody(Long.MAX_VALUE).string()
                    )
                )
            } catch (t: Throwable) {

            }
        }
        response
    }

    /**
     * Ignores any system proxy, caches up to 10 MiB in the app's cache folder (java.io.tmpdir), and
     * times out after 2 s to connect and 40 s to read or write. Failed connections are not retried,
     * so a POST is never silently resent.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
        .cache(Cache(File(System.getProperty("java.io.tmpdir"), "okhttpcache"), (10 * 1024 * 1024).toLong()))
        .addInterceptor(sessionInterceptor)
        .addInterceptor(responseInterceptor)
        .connectTimeout(2, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * CEILING rounds toward positive infinity at the sixth decimal: 1.2345671 becomes 1.234568 and
     * -1.2345679 becomes -1.234567; US symbols keep a dot as the decimal mark whatever the device
     * locale.
     */
    private val df = DecimalFormat("###.######").apply {
        roundingMode = RoundingMode.CEILING
        decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.US)
    }

    /**
     * The double serializer is tied to the primitive type, so it covers fields declared as
     * non-null Kotlin Double; parsing the formatted text back keeps the JSON value a number.
     */
    private val apiGson = GsonBuilder()
        .setLenient()
        .excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapter(
            Double::class.javaPrimitiveType!!,
            JsonSerializer<Double> { src, _, _ -> JsonPrimitive(df.format(src).toDouble()) })
        .registerTypeAdapter(String::class.java, StringAdapter())
        .create()

    /**
     * KioskApi paths are relative and resolve against this base URL, so it must keep its trailing
     * slash.
     */
    val api: KioskApi = Retrofit.Builder()
        .baseUrl("https://api.kiosk-service.example/api/v2/")
        .addConverterFactory(GsonConverterFactory.create(apiGson))
        .client(httpClient)
        .build()
        .create(KioskApi::class.java)

    /**
     * Stores server time minus local time: a Date header of 10:00:05 against a local 10:00:00
     * gives +5000 ms; it runs on every response, and one without the header leaves the old delta.
     */
    private fun updateTsDelta(headers: Headers) {
        val date: Date? = headers.getDate("Date")
        if (date != null) AppState.setTsDelta(date.time - System.currentTimeMillis())
    }

    fun <T> fromJson(json: String?, classOfT: Class<T>): T {
        return apiGson.fromJson(json, classOfT)
    }

    fun toJson(map: HashMap<String, Any>): String {
        return apiGson.toJson(map)
    }

    /**
     * Copies the body into an in-memory buffer and decodes it as UTF-8; a request with no body,
     * such as a GET, yields an empty string.
     */
    private fun bodyToString(request: Request): String {
        return try {
            val buffer = Buffer()
            request.newBuilder().build().body()?.let {
                it.writeTo(buffer)
                buffer.readUtf8()
            } ?: ""
        } catch (e: Exception) {
            "did not work"
        }
    }

    private class StringAdapter : TypeAdapter<String>() {
        @Throws(IOException::class)
        override fun read(reader: JsonReader): String {
            // A JSON null becomes an empty string, so String fields read here are not null;
            // nextString also accepts numbers and returns their text.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return ""
            }
            return reader.nextString()
        }

        @Throws(IOException::class)
        override fun write(writer: JsonWriter, value: String?) {
            if (value == null || writer.value(value) == null) writer.nullValue()
        }
    }
}
