package images

import android.content.Context
import app.cards.CardApiClient
import app.config.ApiConfig

/**
 * Full URL of a server image path, with the account token and device uuid as query parameters.
 */
class ImageUrlBuilder {
    fun buildUrl(context: Context, path: String): String =
        String.format(ApiConfig.baseUrl + "%s?token=%s&uuid=%s", path, CardApiClient.getAccountToken(context), CardApiClient.getDeviceUuid(context))
}
