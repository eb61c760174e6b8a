/*
 * Typed properties over two key-value stores: the default shared preferences hold most values, and
 * an encrypted store holds only the PIN. Each getter returns a fixed default when its key is
 * absent. Each setter writes with apply, which returns without waiting for the disk write.
 * resetAllPreferences clears the session fields through these same setters.
 */
package com.belvovio.fourgate.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class PreferenceHelper(private var context: Context) {

    /**
     * Created on first access, so the context is touched only when a stored value is first read or
     * written.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(
            context
        )
    }

    /**
     * Unlike the lazy stores, this gets or creates the Keystore key alias as soon as the helper is
     * constructed.
     */
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    /**
     * Key names use deterministic AES256-SIV encryption so lookups by the same name still match,
     * while values use AES256-GCM.
     */
    private val encryptedPreferences: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            "__encrypted_preferences_", masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * installationId is left untouched, so it survives a reset. userId goes back to -1, the same
     * value its getter returns when unset.
     */
    fun resetAllPreferences() {
        authorizationToken = null
        qrCodeRead = false
        pinApp = null
        userId = -1
        hostname = null
        username = null
        domain = null
        baseUrl = null
    }

    /**
     * Null means no ID has been saved yet, which is the case SplashActivity checks before fetching
     * one.
     */
    var installationId: String?
        get() = preferences.getString(INSTALLATION_ID, null)
        set(value) = preferences.edit().putString(INSTALLATION_ID, value).apply()

    var authorizationToken: String?
        get() = preferences.getString(AUTH_TOKEN, null)
        set(value) = preferences.edit().putString(AUTH_TOKEN, value).apply()

    var qrCodeRead: Boolean
        get() = preferences.getBoolean(QRCODE_READ, false)
        set(value) = preferences.edit().putBoolean(QRCODE_READ, value).apply()

    /**
     * A null PIN is what makes SplashActivity send the user to create a new PIN.
     */
    var pinApp: String?
        get() = encryptedPreferences.getString(PIN_APP, null)
        set(value) = encryptedPreferences.edit().putString(PIN_APP, value).apply()

    var userId: Int
        get() = preferences.getInt(USER_ID, -1)
        set(value) = preferences.edit().putInt(USER_ID, value).apply()

    var hostname: String?
        get() = preferences.getString(HOSTNAME, null)
        set(value) = preferences.edit().putString(HOSTNAME, value).apply()

    var username: String?
        get() = preferences.getString(USERNAME, null)
        set(value) = preferences.edit().putString(USERNAME, value).apply()

    var domain: String?
        get() = preferences.getString(DOMAIN, null)
        set(value) = preferences.edit().putString(DOMAIN, value).apply()

    var baseUrl: String?
        get() = preferences.getString(BASE_URL, null)
        set(value) = preferences.edit().putString(BASE_URL, value).apply()

    companion object {
        // Renaming any of these keys leaves values saved under the old name unreadable by this
        // class.
        private const val INSTALLATION_ID = "__installation_id__"
        private const val AUTH_TOKEN = "__auth_token__"
        private const val QRCODE_READ = "__qrcode_read_"
        private const val USER_ID = "__user_id_"
        private const val PIN_APP = "__pin_app_"
        private const val HOSTNAME = "__hostname_"
        private const val USERNAME = "__username_"
        private const val DOMAIN = "__domain_"
        private const val BASE_URL = "__base_url_"
    }
}
