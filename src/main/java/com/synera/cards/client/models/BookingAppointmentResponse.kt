package com.synera.cards.client.models

import k4.b_2

/**
 * Holds a list of appointments. ResponseOne holds a single DataModel with the same code and msg
 * fields.
 */
class BookingAppointmentResponse {

    @b_2("data")
    var data: ArrayList<DataModel>? = null

    @b_2("code")
    var code: String = ""

    @b_2("msg")
    var msg: String = ""

    class ResponseOne {
        @b_2("data")
        var data: DataModel? = null

        @b_2("code")
        var code: String = ""

        @b_2("msg")
        var msg: String = ""
    }

    class DataModel {
        @b_2("appointment_id")
        var appointment_id: String = ""

        @b_2("cuid")
        var cuid: String = ""

        @b_2("fname")
        var fname: String = ""

        @b_2("lname")
        var lname: String = ""

        @b_2("username")
        var username: String = ""

        @b_2("mobile")
        var mobile: String = ""

        @b_2("contact")
        var contact: String = ""

        @b_2("remark")
        var remark: String = ""

        /**
         * Only start_time and end_time are numeric, with -1 when unset. duration, limit_no and
         * card_id are kept as text and need parsing before arithmetic.
         */
        @b_2("start_time")
        var start_time: Long = -1

        @b_2("end_time")
        var end_time: Long = -1

        @b_2("activity_name")
        var activity_name: String = ""

        @b_2("staff_name")
        var staff_name: String = ""

        @b_2("card_id")
        var card_id: String = ""

        @b_2("description")
        var description: String = ""

        @b_2("duration")
        var duration: String = ""

        @b_2("weekdays")
        var weekdays: String = ""

        @b_2("limit_no")
        var limit_no: String = ""

        @b_2("last_update")
        var last_update: String = ""

        @b_2("status")
        var status: String = ""

        @b_2("image")
        var image: String = ""
    }
}
