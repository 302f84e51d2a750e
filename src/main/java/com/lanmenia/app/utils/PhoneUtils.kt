package com.lanmenia.app.utils

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import com.lanmenia.app.app.App
import java.util.Locale

object PhoneUtils {

    /**
     * The device's own phone number, in international form when asked for it; "" when the
     * number, its international form or the permission to read it is missing.
     */
    fun getPhone(international: Boolean): String {
        val telephony = App.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val number = try {
            telephony.line1Number
        } catch (e: SecurityException) {
            null
        } ?: return ""
        if (!international) return number
        return PhoneNumberUtils.formatNumberToE164(number, telephony.simCountryIso.uppercase(Locale.ROOT)) ?: ""
    }
}
