/*
 * Stands in for Google Play services' Status (com.google.android.gms.common.api.Status), as the
 * Nearby Connections stand-in reports a connection result.
 */
package com.google.android.gms.common.api

class Status(val statusCode: Int) {
    /**
     * Only code 0 counts here, where Play services' Status treats any code up to 0 as success.
     */
    val isSuccess: Boolean get() = statusCode == SUCCESS_CODE

    companion object {
        const val SUCCESS_CODE = 0
        const val ERROR_CODE = 13

        @JvmField val RESULT_SUCCESS = Status(SUCCESS_CODE)
    }
}
