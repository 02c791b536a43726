/*
 * Downloads an image from a URL string off the main thread and shows it in the given ImageView.
 */
package app.cards

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import android.widget.ImageView
import java.net.URL

class ImageLoadTask(private val imageView: ImageView?) : AsyncTask<String, Void, Bitmap?>() {
    override fun doInBackground(vararg params: String): Bitmap? {
        val url = params[0]
        var bitmap: Bitmap? = null

        try {
            // use closes the stream, and any failure is logged and leaves the result null.
            bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e("Error", e.message ?: "")
            e.printStackTrace()
        }

        return bitmap
    }

    override fun onPostExecute(result: Bitmap?) {
        imageView!!.setImageBitmap(result)
    }
}
