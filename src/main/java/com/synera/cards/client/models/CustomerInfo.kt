package com.synera.cards.client.models

import k4.b_2

class CustomerInfo {

    @b_2("uid")
    var uid:String = ""

    @b_2("name")
    var name:String = ""

    /**
     * The JSON key is "birthday", but the Kotlin property is named data.
     */
    @b_2("birthday")
    var data:Birthday? = null

    @b_2("mail")
    var mail:String = ""

    @b_2("fname")
    var fname:String = ""

    @b_2("lname")
    var lname:String = ""

    @b_2("address")
    var address:String = ""

    @b_2("tel")
    var tel:String = ""

    @b_2("gender")
    var gender:String = ""

    @b_2("social")
    var social:String = ""

    class Birthday{
        @b_2("day")
        var day:String = ""
        @b_2("month")
        var month:String = ""
        @b_2("year")
        var year:String = ""
    }
}
