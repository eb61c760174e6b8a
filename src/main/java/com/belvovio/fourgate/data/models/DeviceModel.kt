/*
 * Holds one device entry as returned by the hostname listing. Equality and hashing use only id and
 * hostname, so entries that differ only in detail, title or description count as equal.
 */
package com.belvovio.fourgate.data.models

data class DeviceModel (
    val id: Int,
    val detail: String,
    val hostname: String?,
    val title: String?,
    val description: String?,
) {
    override fun equals(other: Any?): Boolean {
        other as DeviceModel
        return id == other.id && hostname == other.hostname
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (hostname?.hashCode() ?: 0)
        return result
    }
}
