/*
 * Gson mapping of a booking-slot reply: a status code and message, the customer, a list of slot
 * records, paging links, weekly opening hours and a booking range. The nested classes mirror
 * nested JSON objects, and SlotOneResponse wraps a single slot record. Every class gets a no-arg
 * constructor from its initialisers, so a key missing from the JSON keeps its default of "" or
 * null.
 */
package com.synera.cards.client.models

import java.util.ArrayList

import com.google.gson.annotations.SerializedName

class BookingSlotResponse {
    @SerializedName("code")
    var code:String = ""

    @SerializedName("msg")
    var msg:String = ""

    /**
     * Holds the customer object under the "user" key. It is null when the reply has no such key.
     */
    @SerializedName("user")
    var user:CustomerInfo? = null
 
    /**
     * Holds the slot records. It is null, not an empty list, when the "data" key is absent.
     */
    @SerializedName("data")
    var data:ArrayList<DataModel>? = null

    /**
     * The page links arrive as strings, while count is the only numeric field.
     */
    @SerializedName("paging")
    var paging:PagingModel? = null

    /**
     * The page total is kept as the raw string from the JSON, so callers must parse it themselves.
     */
    @SerializedName("pages")
    var pages:String = ""

    @SerializedName("opening_hours")
    var opening_hours:OpeningHours? = null

    /**
     * The range entries are kept as plain strings, with no date parsing done here.
     */
    @SerializedName("booking_range")
    var booking_range:ArrayList<String>? = null

    class PagingModel{
        @SerializedName("first")
        var first:String = ""

        @SerializedName("previous")
        var previous:String = ""

        @SerializedName("next")
        var next:String = ""

        @SerializedName("last")
        var last:String = ""

        @SerializedName("count")
        var count:Int = 0
    }

    /**
     * Each day's hours come as a string array under an upper-case three-letter key. A day whose
     * key is missing stays null.
     */
    class OpeningHours {
        @SerializedName("MON")
        var MON:Array<String>? = null
        @SerializedName("TUE")
        var TUE:Array<String>? = null
        @SerializedName("WED")
        var WED:Array<String>? = null
        @SerializedName("THU")
        var THU:Array<String>? = null
        @SerializedName("FRI")
        var FRI:Array<String>? = null
        @SerializedName("SAT")
        var SAT:Array<String>? = null
        @SerializedName("SUN")
        var SUN:Array<String>? = null

    }


    /**
     * Numbers and times, such as duration, limit_no and start_time, are all kept as strings,
     * exactly as the JSON sends them.
     */
    class DataModel{
        @SerializedName("slot_id")
        var slot_id:String = ""
        @SerializedName("activity_id")
        var activity_id:String = ""
        @SerializedName("activity_name")
        var activity_name:String = ""
        @SerializedName("staff_name")
        var staff_name:String = ""

        @SerializedName("card_id")
        var card_id:String = ""

        @SerializedName("description")
        var description:String = ""

        @SerializedName("start_time")
        var start_time:String = ""

        @SerializedName("end_time")
        var end_time:String = ""

        @SerializedName("duration")
        var duration:String = ""

        @SerializedName("weekdays")
        var weekdays:String = ""

        @SerializedName("limit_no")
        var limit_no:String = ""

        @SerializedName("status")
        var status:String = ""

        @SerializedName("image")
        var image:String = ""
    }

    /**
     * Holds the reply for a single slot. It has the same code and msg envelope, but data holds one
     * DataModel instead of a list.
     */
    class SlotOneResponse{
        @SerializedName("code")
        var code:String = ""

        @SerializedName("msg")
        var msg:String = ""

        @SerializedName("data")
        var data:DataModel? = null
    }

}
