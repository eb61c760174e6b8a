/*
 * Purpose of a scan, passed to goToScan by the login screen.
 */
package com.belvovio.fourgate.ui.scan

enum class ScanScope {
    REQUEST_LOGIN,
    ADD_HOST
}
