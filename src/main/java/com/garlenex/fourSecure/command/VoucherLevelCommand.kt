/*
 * Supplies the fixed method-and-path string that fetches voucher levels.
 */
package com.garlenex.fourSecure.command

internal object VoucherLevelCommand : () -> String {
    override fun invoke(): String {
        return "GET:voucher/level"
    }
}
