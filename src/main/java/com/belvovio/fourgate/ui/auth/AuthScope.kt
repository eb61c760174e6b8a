/*
 * Three fixed scopes: inserting a new PIN, resetting a PIN, authenticating.
 */
package com.belvovio.fourgate.ui.auth

enum class AuthScope{
    INSERT_NEW_PIN, RESET_PIN, AUTHENTICATE
}
