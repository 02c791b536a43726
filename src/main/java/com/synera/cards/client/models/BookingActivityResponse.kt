package com.synera.cards.client.models

import k4.b_2

class BookingActivityResponse {
    @b_2("data")
    var data: ArrayList<DataModel>? = null

    @b_2("paging")
    var paging: PagingModel? = null

    /**
     * code is held as text, so status checks must compare strings, such as "200", not numbers.
     */
    @b_2("code")
    var code: String = ""

    @b_2("msg")
    var msg: String = ""

    @b_2("pages")
    var pages: String = ""

    class DataModel{
        @b_2("activity_id")
        var activity_id: String = ""

        @b_2("name")
        var name: String = ""

        @b_2("description")
        var description: String = ""

        /**
         * -1 is the unset value for card_id, created and default_duration.
         */
        @b_2("card_id")
        var card_id: Int = -1

        @b_2("created")
        var created: Long = -1

        @b_2("default_duration")
        var default_duration: Int = -1

        @b_2("default_weekdays")
        var default_weekdays: String = ""

        @b_2("status")
        var status: String = ""
    }

    /**
     * Paging links first, previous, next and last are strings that are empty when not set.
     */
    class PagingModel{
        @b_2("count")
        var count: Int = 0

        @b_2("first")
        var first: String = ""

        @b_2("previous")
        var previous: String = ""

        @b_2("next")
        var next: String = ""

        @b_2("last")
        var last: String = ""
    }
}
