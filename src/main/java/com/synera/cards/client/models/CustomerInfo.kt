/*
 * Gson mapping of a customer profile: its identity and contact fields are strings defaulting to
 * "", and the birthday is a nested object split into day, month and year strings.
 */
package com.synera.cards.client.models

import com.google.gson.annotations.SerializedName

class CustomerInfo {

    @SerializedName("uid")
    var uid:String = ""

    @SerializedName("name")
    var name:String = ""

    /**
     * The Kotlin property is named data, but it is read from the JSON key "birthday".
     */
    @SerializedName("birthday")
    var data:Birthday? = null

    @SerializedName("mail")
    var mail:String = ""

    @SerializedName("fname")
    var fname:String = ""

    @SerializedName("lname")
    var lname:String = ""

    @SerializedName("address")
    var address:String = ""

    @SerializedName("tel")
    var tel:String = ""

    @SerializedName("gender")
    var gender:String = ""

    @SerializedName("social")
    var social:String = ""

    /**
     * The date parts stay as separate strings, so building a date is left to the caller.
     */
    class Birthday{
        @SerializedName("day")
        var day:String = ""
        @SerializedName("month")
        var month:String = ""
        @SerializedName("year")
        var year:String = ""
    }
}
