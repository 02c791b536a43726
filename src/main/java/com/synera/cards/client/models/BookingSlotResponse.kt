package com.synera.cards.client.models

import java.util.ArrayList

import k4.b_2

/**
 * String fields start empty and nested objects and lists start null, so only the nullable members
 * need a null check before use.
 */
class BookingSlotResponse {
    @b_2("code")
    var code:String = ""

    @b_2("msg")
    var msg:String = ""

    @b_2("user")
    var user:CustomerInfo? = null
 
    @b_2("data")
    var data:ArrayList<DataModel>? = null

    @b_2("paging")
    var paging:PagingModel? = null

    /**
     * Held as a string, unlike paging.count, which is an Int.
     */
    @b_2("pages")
    var pages:String = ""

    @b_2("opening_hours")
    var opening_hours:OpeningHours? = null

    @b_2("booking_range")
    var booking_range:ArrayList<String>? = null

    /**
     * Every link field defaults to an empty string, and count defaults to 0.
     */
    class PagingModel{
        @b_2("first")
        var first:String = ""

        @b_2("previous")
        var previous:String = ""

        @b_2("next")
        var next:String = ""

        @b_2("last")
        var last:String = ""

        @b_2("count")
        var count:Int = 0
    }

    /**
     * One nullable array per weekday, keyed by three-letter upper-case names. A day with no entry
     * stays null.
     */
    class OpeningHours {
        @b_2("MON")
        var MON:Array<String>? = null
        @b_2("TUE")
        var TUE:Array<String>? = null
        @b_2("WED")
        var WED:Array<String>? = null
        @b_2("THU")
        var THU:Array<String>? = null
        @b_2("FRI")
        var FRI:Array<String>? = null
        @b_2("SAT")
        var SAT:Array<String>? = null
        @b_2("SUN")
        var SUN:Array<String>? = null

    }


    /**
     * Every value is a string, including duration and limit_no, so numeric use needs parsing
     * first.
     */
    class DataModel{
        @b_2("slot_id")
        var slot_id:String = ""
        @b_2("activity_id")
        var activity_id:String = ""
        @b_2("activity_name")
        var activity_name:String = ""
        @b_2("staff_name")
        var staff_name:String = ""

        @b_2("card_id")
        var card_id:String = ""

        @b_2("description")
        var description:String = ""

        @b_2("start_time")
        var start_time:String = ""

        @b_2("end_time")
        var end_time:String = ""

        @b_2("duration")
        var duration:String = ""

        @b_2("weekdays")
        var weekdays:String = ""

        @b_2("limit_no")
        var limit_no:String = ""

        @b_2("status")
        var status:String = ""

        @b_2("image")
        var image:String = ""
    }

    /**
     * Same code/msg shape as the outer response, but data holds a single slot rather than a list.
     */
    class SlotOneResponse{
        @b_2("code")
        var code:String = ""

        @b_2("msg")
        var msg:String = ""

        @b_2("data")
        var data:DataModel? = null
    }

}
