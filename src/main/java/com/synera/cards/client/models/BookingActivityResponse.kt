/*
 * Gson model for a paged list of booking activities, with each field bound to its JSON key through
 * @SerializedName. The class has a no-argument constructor, so any key the JSON omits keeps the
 * default set here.
 */
package com.synera.cards.client.models

import com.google.gson.annotations.SerializedName

class BookingActivityResponse {
    @SerializedName("data")
    var data: ArrayList<DataModel>? = null

    @SerializedName("paging")
    var paging: PagingModel? = null

    /**
     * code, msg and pages are kept as strings, so any numeric comparison needs a conversion first.
     */
    @SerializedName("code")
    var code: String = ""

    @SerializedName("msg")
    var msg: String = ""

    @SerializedName("pages")
    var pages: String = ""

    class DataModel{
        @SerializedName("activity_id")
        var activity_id: String = ""

        @SerializedName("name")
        var name: String = ""

        @SerializedName("description")
        var description: String = ""

        /**
         * card_id, created and default_duration use -1 as their default, so a value of -1 means
         * the key was not sent.
         */
        @SerializedName("card_id")
        var card_id: Int = -1

        @SerializedName("created")
        var created: Long = -1

        @SerializedName("default_duration")
        var default_duration: Int = -1

        @SerializedName("default_weekdays")
        var default_weekdays: String = ""

        @SerializedName("status")
        var status: String = ""
    }

    /**
     * When the server omits a link, its field stays an empty string, and count stays 0.
     */
    class PagingModel{
        @SerializedName("count")
        var count: Int = 0

        @SerializedName("first")
        var first: String = ""

        @SerializedName("previous")
        var previous: String = ""

        @SerializedName("next")
        var next: String = ""

        @SerializedName("last")
        var last: String = ""
    }
}
