package com.quaterel.app

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

import com.quaterel.core.AppLog

object Sms {

    /** True if at least one message was handed to the SMS service. Each failed send is written to
              the in-app log. */
    fun send(context: Context, numbers: List<String>, text: String): Boolean {
        // The system service lookup is used from API 31, and getDefault before that.
        val manager = if (Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }
        if (manager == null) {
            AppLog.log("sms", "No SMS service on this phone.")
            return false
        }
        var sent = 0
        for (number in numbers) {
            try {
                val parts = manager.divideMessage(text)
                if (parts.size > 1) {
                    // Used when the text needs more than one SMS part.
                    manager.sendMultipartTextMessage(number, null, parts, null, null)
                } else {
                    manager.sendTextMessage(number, null, text, null, null)
                }
                // Counts a hand-off to the SMS service, not a delivery, since no sent or delivered
                // intents are passed.
                sent++
            } catch (e: Exception) {
                // Only the exception class is logged.
                AppLog.log("sms", "A text could not be sent: ${e.javaClass.simpleName}")
            }
        }
        AppLog.log("sms", "Texts sent: $sent of ${numbers.size}.")
        // True even when only some numbers succeeded.
        return sent > 0
    }
}
