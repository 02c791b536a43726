package api

import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Booking calls of the detail screens, on the same server and paths as BookingApi.
 */
interface ApiService {
    @FormUrlEncoded
    @POST("v2_get_appointment_detail")
    fun getAppointmentDetail(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("appointment_id") appointmentId: String?
    ): Call<BookingAppointmentResponse.ResponseOne>

    @FormUrlEncoded
    @POST("v2_get_slots")
    fun editAppointment(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("date") date: String?,
        @Field("offset") offset: String?
    ): Call<BookingSlotResponse>

    @FormUrlEncoded
    @POST("v2_remove_appointment")
    fun removeAppointment(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("appointment_id") appointmentId: String?
    ): Call<ResultResponse>

    @FormUrlEncoded
    @POST("v2_get_slot_detail")
    fun getSlotDetail(
        @Field("token") token: String?,
        @Field("uuid") uuid: String?,
        @Field("card_id") cardId: String?,
        @Field("slot_id") slotId: String?
    ): Call<BookingSlotResponse.SlotOneResponse>
}
