/*
 * Wraps a Context so its resources resolve in the language stored in SettingsManager.language:
 * wrap sets that locale as the JVM default, and updateResources builds a configuration context
 * carrying the locale, its layout direction and a one-entry default LocaleList.
 */
package com.cysalor.kiosk.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import com.cysalor.kiosk.settings.SettingsManager
import java.util.Locale

object LocaleUtil {

    fun wrap(context: Context): ContextWrapper {
        val lang = SettingsManager.language

        // An empty language returns a wrapper around the unchanged context, leaving the default
        // locale as it was.
        return if(lang.isEmpty()) {
            ContextWrapper(context)
        } else {
            val locale = Locale(lang)
            Locale.setDefault(locale)

            ContextWrapper(updateResources(context, locale))
        }
    }

    private fun updateResources(context: Context, locale: Locale): Context {
        val configuration: Configuration = context.resources.configuration

        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        configuration.setLocales(localeList)

        return context.createConfigurationContext(configuration)
    }
}
