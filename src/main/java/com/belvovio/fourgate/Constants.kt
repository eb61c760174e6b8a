package com.belvovio.fourgate

import android.os.Build
import java.util.Properties

object Constants {
    val DEVICE_MODEL: String = Build.MODEL

    // Plain settings file shipped with the app: constants.properties beside this class
    private val settings = Properties().apply {
        Constants::class.java.getResourceAsStream("constants.properties")?.use { load(it) }
    }

    fun secretKey(): String = settings.getProperty("secret_key")

    fun usernameTokenJwt(): String = settings.getProperty("token_username")

    fun passwordTokenJwt(): String = settings.getProperty("token_password")
}
