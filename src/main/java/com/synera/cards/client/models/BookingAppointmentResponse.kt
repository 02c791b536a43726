/*
 * Gson models for appointment replies. The outer class holds a list of appointments under data,
 * while ResponseOne wraps a single DataModel in the same code and msg envelope. DataModel puts the
 * appointment's customer, slot, activity and staff fields side by side in one flat object. A key
 * missing from the JSON leaves its field at the default given here.
 */
package com.synera.cards.client.models

import com.google.gson.annotations.SerializedName

class BookingAppointmentResponse {

    @SerializedName("data")
    var data: ArrayList<DataModel>? = null

    @SerializedName("code")
    var code: String = ""

    @SerializedName("msg")
    var msg: String = ""

    class ResponseOne {
        @SerializedName("data")
        var data: DataModel? = null

        @SerializedName("code")
        var code: String = ""

        @SerializedName("msg")
        var msg: String = ""
    }

    class DataModel {
        @SerializedName("appointment_id")
        var appointment_id: String = ""

        @SerializedName("slot_id")
        var slot_id: String = ""

        @SerializedName("cuid")
        var cuid: String = ""

        @SerializedName("fname")
        var fname: String = ""

        @SerializedName("lname")
        var lname: String = ""

        @SerializedName("username")
        var username: String = ""

        @SerializedName("mobile")
        var mobile: String = ""

        @SerializedName("contact")
        var contact: String = ""

        @SerializedName("remark")
        var remark: String = ""

        /**
         * start_time and end_time are numbers that default to -1, while duration, limit_no and the
         * other slot fields arrive as strings.
         */
        @SerializedName("start_time")
        var start_time: Long = -1

        @SerializedName("end_time")
        var end_time: Long = -1

        @SerializedName("activity_name")
        var activity_name: String = ""

        @SerializedName("staff_name")
        var staff_name: String = ""

        /**
         * card_id is a String here but an Int in BookingActivityResponse.DataModel, so comparing
         * the two needs a conversion.
         */
        @SerializedName("card_id")
        var card_id: String = ""

        @SerializedName("description")
        var description: String = ""

        @SerializedName("duration")
        var duration: String = ""

        @SerializedName("weekdays")
        var weekdays: String = ""

        @SerializedName("limit_no")
        var limit_no: String = ""

        @SerializedName("last_update")
        var last_update: String = ""

        @SerializedName("status")
        var status: String = ""

        @SerializedName("image")
        var image: String = ""
    }
}
