package api

import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Booking calls on ApiConfig.baseUrl: form posts with the account token and device uuid.
 */
interface BookingApi {
    @FormUrlEncoded
    @POST("v2_get_appointments")
    fun getAppointments(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("date") date: String?,
        @Field("filter") filter: String?,
        @Field("offset") offset: String?
    ): Call<BookingAppointmentResponse?>

    @FormUrlEncoded
    @POST("v2_get_slots")
    fun getSlots(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("date") date: String?,
        @Field("offset") offset: String?
    ): Call<BookingSlotResponse?>

    @FormUrlEncoded
    @POST("v2_get_slots")
    fun getOpeningHours(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("date") date: String?,
        @Field("offset") offset: String?
    ): Call<BookingSlotResponse?>

    @FormUrlEncoded
    @POST("v2_book_appointment")
    fun bookAppointment(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("slot_id") slotId: String?,
        @Field("contact") phone: String?,
        @Field("remark") remark: String?,
        @Field("start_time") start: String?,
        @Field("end_time") end: String?,
        @Field("num") num: String?
    ): Call<ResultResponse?>

    @FormUrlEncoded
    @POST("v2_update_appointment")
    fun updateAppointment(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("slot_id") slotId: String?,
        @Field("contact") phone: String?,
        @Field("remark") remark: String?,
        @Field("start_time") start: String?,
        @Field("end_time") end: String?,
        @Field("num") num: String?,
        @Field("appointment_id") appointmentId: String?
    ): Call<ResultResponse?>
}
