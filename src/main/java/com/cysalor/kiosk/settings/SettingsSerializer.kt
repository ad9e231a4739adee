/*
 * Reads and writes the Settings protobuf for DataStore. If the stored bytes cannot be parsed, it
 * falls back to a default with language "ro" and build time 0 instead of failing.
 */
package com.cysalor.kiosk.settings

import androidx.datastore.core.Serializer

import com.cysalor.kiosk.Settings

import java.io.InputStream
import java.io.OutputStream

class SettingsSerializer : Serializer<Settings> {

    override val defaultValue: Settings
        get() = Settings.newBuilder().setLanguage("ro").setBuildTime(0).build()

    override suspend fun readFrom(input: InputStream): Settings {
        return try {
            Settings.parseFrom(input)
        } catch (e: Exception) {
            defaultValue
        }
    }

    override suspend fun writeTo(t: Settings, output: OutputStream) {
        // A failed write throws, so DataStore keeps the stored settings.
        t.writeTo(output)
    }
}
