package util

import android.content.Context
import app.cards.CardApiClient

/**
 * The account token and device uuid that every server call carries.
 */
object SessionUtils {
    fun getAccountToken(context: Context): String? = CardApiClient.getAccountToken(context)

    fun getDeviceUuid(context: Context): String? = CardApiClient.getDeviceUuid(context)
}
