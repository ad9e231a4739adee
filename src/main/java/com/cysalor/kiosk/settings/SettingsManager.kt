/*
 * Keeps one process-wide protobuf DataStore of Settings, stored in the file kiosk.pb, and exposes
 * three string fields as properties. initWith must run before any property is read or written.
 * Each getter returns one field from the current stored snapshot, and each setter writes the whole
 * message back with only that field replaced.
 */
package com.cysalor.kiosk.settings

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.cysalor.kiosk.Settings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * setter/getter 로 된 것은, DataStore를 동기방식으로 처리한 것으로 DataStore에서 제공해주는 api를 사용한 것임
 */
object SettingsManager {

    /**
     * Reading this before initWith has set it throws UninitializedPropertyAccessException.
     */
    lateinit var store: DataStore<Settings>

    @JvmStatic
    fun initWith(application: Application) {
        store = DataStoreFactory.create(
            serializer = SettingsSerializer(), produceFile = { application.dataStoreFile("kiosk.pb") })
    }

    @JvmStatic
    var language: String
        get() = runBlocking { store.data.map { it.language }.first() }
        set(v) {  runBlocking { store.updateData { it.toBuilder().setLanguage(v).build() } } }

    @JvmStatic
    var userId: String
        get() = runBlocking { store.data.map { it.userId }.first() }
        set(v) {  runBlocking { store.updateData { it.toBuilder().setUserId(v).build() } } }

    @JvmStatic
    var password: String
        get() = runBlocking { store.data.map { it.password }.first() }
        set(v) {  runBlocking { store.updateData { it.toBuilder().setPassword(v).build() } } }
}
