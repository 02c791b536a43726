/*
 * Lets a signed-in user book a new slot or change an existing appointment, choosing a day and a
 * time within a card's opening hours. onCreate reads the slot's date ranges, weekday masks and
 * duration from intent extras and requests the opening hours asynchronously. loadOpeningHours
 * fills a seven-day hour table, and initDates uses it to build the list of bookable days, because
 * both day loaders read that table. The date and time pickers keep two shared values: dayTimestamp
 * for the chosen day and timeOffsetSeconds for the slot start within it, with -1 meaning no slot.
 * The join button adds them into the start and end seconds it sends to create or update the
 * booking.
 */
package com.synera.cards.client

import app.listeners.AlertDialogDismissListener
import app.listeners.AlertDismissListener
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import api.BookingApi
import com.facebook.appevents.AppEventsLogger
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R
import phone.PhoneNumberValidator
import app.cards.AppUtils
import app.cards.CalendarUtil
import app.cards.CardApiClient
import app.cards.ImageLoadTask
import app.cards.LoadingDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BookingManagingActivity : ToolAppActivity() {
    /**
     * Static entry points that take the activity explicitly and ignore the view argument. Both
     * click helpers go through performClick, so they run the same validation as a real tap on the
     * join button.
     */
    companion object {
        const val DEFAULT_STATUS = 0

        @JvmStatic
        fun openDatePicker(activity: BookingManagingActivity, v: View?) = activity.showDatePicker()

        @JvmStatic
        fun openTimePicker(activity: BookingManagingActivity, v: View?) = activity.showTimePicker()

        @JvmStatic
        fun clickJoin(activity: BookingManagingActivity, v: View?) = activity.findViewById<Button>(R.id.btDetailJoin).performClick()

        @JvmStatic
        fun clickJoinButton(activity: BookingManagingActivity, v: View?) = activity.findViewById<Button>(R.id.btDetailJoin).performClick()
    }

    private var selectedTimeIndex = 0
    private var openHour = 0
    private var openMinute = 0
    /**
     * Index into openingHours, where 0 is Sunday and 6 is Saturday, following the order used in
     * loadOpeningHours.
     */
    private var weekdayIndex = 0
    /**
     * Index into dateModels of the day shown first: 0 for a new booking, or the edited
     * appointment's day when one matches.
     */
    private var firstAvailableIndex = 0
    /**
     * Follows the day wheel while the date dialog is open and is copied to dayPickerIndex only
     * when OK is pressed.
     */
    private var selectedDayIndex = 0
    var isEdit = false
    private lateinit var dateModels: ArrayList<CalendarUtil.DayInfo>
    lateinit var dialogLoading: LoadingDialog
    private var closeReceiver: BroadcastReceiver? = null
    lateinit var mContext: Context
    private var activityName = ""
    private var appointmentId = -1
    private var cardId = -1
    private var slotId = -1
    /**
     * Comma-separated epoch-second range starts, paired by position with endTimes and with the
     * entries of arrIntDay.
     */
    private var startTimes = "-1"
    private var endTimes = "-1"
    /**
     * Slot length in minutes: it is multiplied by 60 for seconds and by 60 * 1000 for
     * milliseconds.
     */
    private var duration = -1
    private var phone = ""
    private var remark = ""
    private var imagePath = ""
    /**
     * Epoch seconds of the appointment being edited; it is multiplied by 1000 wherever it is used.
     */
    private var appointmentStartTime = -1L
    /**
     * One weekday mask per date range, parsed from the "::"-separated extra.
     */
    private val arrIntDay = arrayListOf<IntArray>()
    private var startTimeSeconds  = -1L
    /**
     * Millisecond timestamp of the chosen day, taken from dateModels.
     */
    private var dayTimestamp = -1L
    /**
     * Seconds from the chosen day's timestamp to the slot start. The value -1 means no slot is
     * chosen, and the join button then refuses to send.
     */
    private var timeOffsetSeconds = -1L
    /**
     * Current day index into dateModels. It is 0 for new bookings from onCreate, and loadDatesEdit
     * sets it for edits.
     */
    private var dayPickerIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_managing)
        mContext = this

        // Without an account token the screen closes at once, and none of the setup below runs.
        if (CardApiClient.getAccountToken(this) == null) {
            finish()
        } else {
            dialogLoading = LoadingDialog(mContext)
            // The edit flag decides which extras are read here and whether initDates uses
            // loadDatesEdit or loadDatesNew.
            isEdit = intent.getBooleanExtra("ARG_STATUS_EDIT_APPOINTMENT", false)
            if (isEdit) {
                appointmentStartTime = intent.getLongExtra("ARG_APPOINTMENT_START_TIME", -1)
                intent.getLongExtra("ARG_APPOINTMENT_END_TIME", -1)
                phone = intent.getStringExtra("ARG_PHONE") ?: ""
                remark = intent.getStringExtra("ARG_REMARK") ?: ""
            } else {
                val sharedPreferences =
                    getSharedPreferences("CustomerInformation", Context.MODE_PRIVATE)
                phone = sharedPreferences.getString("tel", "")!!
                // New bookings open the day picker on the first listed day.
                dayPickerIndex = 0
            }
            appointmentId = intent.getIntExtra("ARG_APPOINTMENT_ID", -1)
            activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
            cardId = intent.getIntExtra("ARG_CARD_ID", -1)
            slotId = intent.getIntExtra("ARG_SLOT_ID", -1)
            duration = intent.getIntExtra("ARG_DURATION", -1)
            startTimes = intent.getStringExtra("ARG_START_TIME") ?: ""
            endTimes = intent.getStringExtra("ARG_END_TIME") ?: ""
            imagePath = intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
            // A missing extra still yields one empty string, so one mask is parsed even then.
            val arrIntDayTemp = (intent.getStringExtra("ARG_ARRAY_INT_DAY") ?: "").split("::")
            for (i in arrIntDayTemp.indices) {
                arrIntDay.add(CalendarUtil().parseWeekdays(arrIntDayTemp[i]))
            }
            dialogLoading.show()
            val bookingApi = AppUtils.getRetrofit().create(BookingApi::class.java)
            val accountToken = CardApiClient.getAccountToken(this)
            val deviceUUID = CardApiClient.getDeviceUuid(this)
            val cardID: String = cardId.toString()
            // The opening hours arrive asynchronously through OpeningHoursCallback. Anything that
            // reads openingHours or dateModels depends on that response having been handled.
            bookingApi.getOpeningHours(accountToken, deviceUUID, cardID, "", "0").enqueue(OpeningHoursCallback(this))


            // The date text and its arrow icon both open the same picker, and the time pair below
            // works the same way.
            findViewById<TextView>(R.id.tvDate).setOnClickListener {
                showDatePicker()
            }
            findViewById<ImageView>(R.id.imgArrowDate).setOnClickListener {
                showDatePicker()
            }
            findViewById<TextView>(R.id.tvTime).setOnClickListener {
                showTimePicker()
            }
            findViewById<ImageView>(R.id.imgArrowTime).setOnClickListener {
                showTimePicker()
            }
            // Validates the phone, requires a chosen slot, converts the chosen day and offset into
            // epoch seconds, and then sends a create or an update.
            findViewById<Button>(R.id.btDetailJoin).setOnClickListener {
                val phoneValidator = PhoneNumberValidator.getInstance()
                // An empty field fails before parsing, and any exception from parsing with region
                // "TH" counts as an invalid number.
                val isPhoneValid = try {
                    findViewById<EditText>(R.id.etPhone).text.length > 0 && phoneValidator.isValid(phoneValidator.parse(findViewById<EditText>(R.id.etPhone).text.toString(), "TH"))
                } catch (e: Exception) {
                    false
                }
                if (!isPhoneValid) {
                    findViewById<EditText>(R.id.etPhone).setHintTextColor(Color.RED)
                    Toast.makeText(mContext, "Invalid phone number", Toast.LENGTH_SHORT).show()
                } else if (timeOffsetSeconds == -1L) {
                    Toast.makeText(mContext, "Not available!!", Toast.LENGTH_SHORT).show()
                } else {
                    // The button is disabled before the request, so a second tap cannot send the
                    // booking again.
                    findViewById<Button>(R.id.btDetailJoin).isEnabled = false
                    // device UTC offset in milliseconds, e.g. "+07:00"
                    val fmt = SimpleDateFormat("XXX", Locale.getDefault())
                    val offset = fmt.format(System.currentTimeMillis())
                    // For "+07:00", the text "07:00" gives 7 * 3,600,000 + 0 = 25,200,000 ms. For
                    // "-03:30" it gives -(10,800,000 + 1,800,000) = -12,600,000 ms. The pattern
                    // prints "Z" for a zero offset.
                    val defaultTimeZoneMillis = if (offset == "Z") 0L else if (offset[0] == '+') {
                        val hourInMillis = offset.substring(1).split(":")[0].toLong() * 60 * 60 * 1000
                        val minInMillis = offset.substring(1).split(":")[1].toLong() * 60 * 1000
                        hourInMillis + minInMillis
                    } else {
                        val hourInMillis = offset.substring(1).split(":")[0].toLong() * 60 * 60 * 1000
                        val minInMillis = offset.substring(1).split(":")[1].toLong() * 60 * 1000
                        -1 * (hourInMillis + minInMillis)
                    }
                    val calendarUtil = CalendarUtil()
                    // The day's milliseconds plus the offset in milliseconds form the slot time.
                    // Its timestamp minus the device offset, divided by 1000, becomes the start in
                    // seconds.
                    val slotTime = calendarUtil.dayInfo(dayTimestamp + timeOffsetSeconds * 1000)
                    startTimeSeconds = (slotTime.timestamp - defaultTimeZoneMillis) / 1000

                    dialogLoading.show()
                    val bookingApi = AppUtils.getRetrofit().create(BookingApi::class.java)
                    val accountToken = CardApiClient.getAccountToken(this)
                    val deviceUUID = CardApiClient.getDeviceUuid(this)
                    val cardID: String = cardId.toString()
                    val slotID = slotId.toString()
                    val phone: String = findViewById<EditText>(R.id.etPhone).text.toString()
                    val remark: String = findViewById<EditText>(R.id.etRemark).text.toString()
                    val start: String = (startTimeSeconds).toString()
                    // The end is the start plus the duration in seconds, so a 30-minute slot adds
                    // 1,800.
                    val end: String = (startTimeSeconds + duration * 60).toString()
                    val num: String = "1"
                    // Create and update share the same callback; an update also sends the
                    // appointment id.
                    if (!isEdit) {
                        bookingApi.bookAppointment(accountToken, deviceUUID, cardID, slotID, phone, remark, start, end, num).enqueue(AppointmentCreateCallback(this))
                    } else {
                        bookingApi.updateAppointment(accountToken, deviceUUID, cardID, slotID, phone, remark, start, end, num, appointmentId.toString()).enqueue(AppointmentCreateCallback(this))
                    }
                }
            }
        }
    }

    /**
     * Rebuilds dateModels from scratch. An index error, including one from an empty day list or an
     * empty openingHours, offers a dialog that opens BookingSlotActivity for this card. Any other
     * failure, such as a number that does not parse in the time lists, shows a dialog that closes
     * the screen.
     */
    fun initDates() {
        try {
            dateModels = arrayListOf()
            if (!isEdit) {
                loadDatesNew()
            } else {
                loadDatesEdit()
            }
        }catch (e: IndexOutOfBoundsException) {
            AppUtils.showDialogWithListener("Not have day available", mContext, DialogInterface.OnClickListener { _, _ ->
                startActivity(Intent(this@BookingManagingActivity, BookingSlotActivity::class.java).putExtra("ARG_CARD_ID", cardId.toString()))
            })
        }catch (e: Exception) {
            AppUtils.showDialogWithListener("Not available!!", mContext, DialogInterface.OnClickListener { _, _ ->
                finish()
            })
        }
    }

    /**
     * Collects the bookable days from every date range, then points the pickers at the edited
     * appointment's day and time and fills the form with its stored values.
     */
    private fun loadDatesEdit() {
        val arrStartTimeTemp = startTimes.split(",")
        val arrEndTimeTemp = endTimes.split(",")
        var startTime: Long
        var endTime: Long
        // The loop runs once per end time, so startTimes and arrIntDay need at least as many
        // entries, or the index error reaches initDates.
        for (i in 0..arrEndTimeTemp.size - 1) {
            startTime = arrStartTimeTemp[i].toLong() * 1000
            // A start already in the past is moved to now, so only the days that remain are
            // collected.
            if (arrStartTimeTemp[i].toLong() * 1000 < Date().time) {
                startTime = Date().time
            }
            val dayNow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            endTime = arrEndTimeTemp[i].toLong() * 1000

            // A range that has already ended adds no days.
            if (startTime < endTime) {
                val startH = openingHours[dayNow - 1][0][0]
                val startM = openingHours[dayNow - 1][0][1]
                dateModels.addAll(CalendarUtil().collectDaysInRange(startTime, endTime, arrIntDay[i]))
            }
        }
        // find the day of the appointment being edited
        var j = 0
        for (day in dateModels) {
            // The appointment start is cut down to a whole day: 1,700,000,000 s becomes
            // 1,700,000,000,000 ms, and removing its remainder of 80,000,000 ms leaves
            // 1,699,920,000,000.
            if (day.timestamp == appointmentStartTime * 1000 - (appointmentStartTime * 1000) % (1000 *60 * 60 * 24)) {
                break
            }
            j++
        }
        firstAvailableIndex = j
        // When no day matches, j ends equal to the list size and the first day is used instead.
        if (firstAvailableIndex == dateModels.size) {
            firstAvailableIndex = 0
        }
        dayPickerIndex = firstAvailableIndex
        dayTimestamp = dateModels[dayPickerIndex].timestamp
        weekdayIndex = dateModels[firstAvailableIndex].weekdayIndex
        val appointmentTime = CalendarUtil().dayInfo(appointmentStartTime * 1000)
        // For example, an appointment at 14:30 gives 14 * 3,600 + 30 * 60 = 52,200 s.
        timeOffsetSeconds = appointmentTime.hour * 60L * 60L + 60L * appointmentTime.minute
        openHour = openingHours[weekdayIndex][0][0]
        openMinute = openingHours[weekdayIndex][0][1]
        // The appointment's own hour and minute replace the opening time read just above.
        openHour = appointmentTime.hour
        openMinute = appointmentTime.minute

        ImageLoadTask(findViewById<ImageView>(R.id.imgActivity)).execute(imagePath)
        findViewById<TextView>(R.id.tvActivityName).text = activityName
        // The formatter's zone is looked up by the default zone's short name for the current
        // instant. TimeZone.getTimeZone returns GMT for a name it does not recognise.
        findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEE d MMM yyyy").apply { timeZone = TimeZone.getTimeZone(SimpleDateFormat("z", Locale.getDefault()).format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).time)) }.format(Date(dateModels[firstAvailableIndex].timestamp))
        findViewById<TextView>(R.id.tvTime).text = appointmentTime.let { CalendarUtil().formatTimeRange(appointmentStartTime * 1000 ,duration) }
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etRemark).setText(remark)
        findViewById<EditText>(R.id.etPhone).hint = "Please input phone number"
        // Edits show UPDATE on the join button, which then sends updateAppointment.
        findViewById<Button>(R.id.btDetailJoin).text = "UPDATE"
    }

    /**
     * Collects the days the same way as loadDatesEdit, then opens on the first day and picks its
     * earliest slot that has not started yet.
     */
    private fun loadDatesNew() {
        dialogLoading.show()
        val arrStartTimeTemp = startTimes.split(",")
        val arrEndTimeTemp = endTimes.split(",")
        var startTime: Long
        var endTime: Long
        for (i in 0..arrEndTimeTemp.size - 1) {
            startTime = arrStartTimeTemp[i].toLong() * 1000
            if (arrStartTimeTemp[i].toLong() * 1000 < Date().time) {
                startTime = Date().time
            }
            val dayNow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            endTime = arrEndTimeTemp[i].toLong() * 1000

            if (startTime < endTime) {
                dateModels.addAll(CalendarUtil().collectDaysInRange(startTime, endTime, arrIntDay[i]))
            }
        }
        // An empty day list throws here, and initDates reports it as having no day available.
        dayTimestamp = dateModels[firstAvailableIndex].timestamp
        weekdayIndex = dateModels[firstAvailableIndex].weekdayIndex
        timeOffsetSeconds = openingHours[weekdayIndex][0][0].toLong() * 60L * 60L + 60L *openingHours[weekdayIndex][0][1]
        openHour = openingHours[weekdayIndex][0][0]
        openMinute = openingHours[weekdayIndex][0][1]
        val currentTimeMillis: Long = System.currentTimeMillis()
        openMinute = openingHours[weekdayIndex][0][1]
        val endHour = openingHours[weekdayIndex][1][0]
        val endMinute = openingHours[weekdayIndex][1][1]
        // Opening and closing become millisecond times on the chosen day. With opening at 09:30
        // this gives D + 2 * 3,600,000 + 30 * 60,000 = D + 9,000,000, and closing at 18:00 gives D
        // + 39,600,000.
        val startClose: Long = dayTimestamp + 60 * 60 * 1000 * (openHour - 7) + 60 * 1000 * openMinute
        val endClose: Long = dayTimestamp + 60 * 60 * 1000 * (endHour - 7) + 60 * 1000 * endMinute
        timeOffsetSeconds = openHour * 60L * 60L + 60L * openMinute

        // advance to the first slot that has not started yet
        var slotTimeMillis: Long = startClose//slot start time
        // With 30-minute slots and now at D + 10,000,000, the first slot D + 9,000,000 is skipped
        // and the offset grows from 34,200 to 36,000 s. The next slot, D + 10,800,000, stops the
        // loop, so the start is 10:00.
        loop@ while (slotTimeMillis <= endClose) {
            if (slotTimeMillis >= currentTimeMillis) {
                break@loop
            }
            timeOffsetSeconds += duration * 60
            slotTimeMillis += (duration * 60 * 1000)
        }
        // -1 marks that no slot is left on this day, and it is passed as is to formatTimeRange.
        // timeOffsetSeconds -1 keeps the booking from being sent until a time is chosen.
        if (slotTimeMillis > endClose) {
            slotTimeMillis = -1
            timeOffsetSeconds = -1
        }

        ImageLoadTask(findViewById<ImageView>(R.id.imgActivity)).execute(imagePath)
        findViewById<TextView>(R.id.tvActivityName).text = activityName
        findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEE d MMM yyyy").apply { timeZone = TimeZone.getTimeZone(SimpleDateFormat("z", Locale.getDefault()).format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).time)) }.format(Date(dateModels[firstAvailableIndex].timestamp))
        findViewById<TextView>(R.id.tvTime).text = CalendarUtil().formatTimeRange(slotTimeMillis, duration)
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etPhone).hint = "Please enter phone number"
        // The loading dialog shown in onCreate is hidden only once the form is filled.
        dialogLoading.hideDialog()
    }


    /**
     * Shows a wheel of the collected days starting on the current choice. OK commits the day and
     * searches again for its first slot that has not started, like loadDatesNew, while Cancel
     * leaves every value unchanged.
     */
    private fun showDatePicker() {
        val mDialogView: View =
                LayoutInflater.from(this@BookingManagingActivity).inflate(R.layout.dialog_booking_date_picker, null)
        val mBuilder: AlertDialog.Builder = AlertDialog.Builder(this@BookingManagingActivity).setView(mDialogView)
        mDialogView.setBackgroundColor(Color.TRANSPARENT)
        mBuilder.setCancelable(false)

        mDialogView.findViewById<TextView>(R.id.mHeaderDayNo).text= "Day"
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).wrapSelectorWheel=false
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).minValue = 0
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).maxValue = dateModels.size - 1
        // Each label joins the day's short text, its numeric day, the long month name and the
        // year.
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).displayedValues = Array(dateModels.size) {
            "${dateModels[it].dayShortText} ${dateModels[it].dayShortNumeric}" +
                    " ${dateModels[it].monthLongText}" +
                    " ${dateModels[it].year}"
        }
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).value = dayPickerIndex
        // Seeding the index lets OK without scrolling keep the current day.
        selectedDayIndex = dayPickerIndex
        val mAlertDialog = mBuilder.create()

        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.show()
        // The buttons are looked up after show(), once the dialog has installed its view; the !!
        // assumes the layout contains both buttons.
        mAlertDialog.findViewById<Button>(R.id.btCancel)!!.setOnClickListener(AlertDismissListener(mAlertDialog))
        mAlertDialog.findViewById<Button>(R.id.btOK)!!.setOnClickListener {
            // selectedDayIndex starts at the shown day and the value-changed listener below updates it.
            dayTimestamp = dateModels[selectedDayIndex].timestamp
            weekdayIndex = dateModels[selectedDayIndex].weekdayIndex
            dayPickerIndex = selectedDayIndex
            findViewById<TextView>(R.id.tvDate).text = SimpleDateFormat("EEE d MMM yyyy").apply { timeZone = TimeZone.getTimeZone(SimpleDateFormat("z", Locale.getDefault()).format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).time)) }.format(Date(dayTimestamp))
            openHour = openingHours[weekdayIndex][0][0]
            openMinute = openingHours[weekdayIndex][0][1]
            val endHour = openingHours[weekdayIndex][1][0]
            val endMinute = openingHours[weekdayIndex][1][1]
            val currentTimeMillis: Long = System.currentTimeMillis()
            val startClose: Long = dayTimestamp + 60 * 60 * 1000 * (openHour - 7) + 60 * 1000 * openMinute
            val endClose: Long = dayTimestamp + 60 * 60 * 1000 * (endHour - 7) + 60 * 1000 * endMinute
            // The offset restarts at the opening time before the loop steps it past slots that
            // have already begun.
            timeOffsetSeconds = openHour * 60L * 60L + 60L * openMinute

            var slotTimeMillis: Long = startClose//slot start time
            loop@ while (slotTimeMillis <= endClose) {
                if (slotTimeMillis >= currentTimeMillis) {
                    break@loop
                }
                timeOffsetSeconds += duration * 60
                slotTimeMillis += (duration * 60 * 1000)
            }
            if (slotTimeMillis > endClose) {
                slotTimeMillis = -1
                timeOffsetSeconds = -1
            }

            findViewById<TextView>(R.id.tvTime).text = CalendarUtil().formatTimeRange(slotTimeMillis, duration)
            // Logs the chosen start in epoch seconds: the day's seconds plus the offset.
            Log.d("TimeSelect", (dayTimestamp / 1000 + timeOffsetSeconds ).toString())
            mAlertDialog.dismiss()
        }

        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).setOnValueChangedListener { numberPicker, _, _ -> selectedDayIndex = numberPicker.value }
    }

    /**
     * Lists every slot of the chosen day that ends by closing time and has not started. It offers
     * the list on a wheel, and OK stores the picked start as timeOffsetSeconds.
     */
    private fun showTimePicker() {
        val mDialogView: View =
            LayoutInflater.from(this@BookingManagingActivity).inflate(R.layout.dialog_booking_date_picker, null)
        mDialogView.findViewById<TextView>(R.id.mHeaderDayNo).text= "Time"
        val timeSlots = ArrayList<String>(dateModels.size)
        var i = 0
        // Opening and closing are in minutes since midnight, so 09:30 is 570 and 18:00 is 1,080.
        val startTimeTemp = openingHours[weekdayIndex][0][0] * 60 +
                openingHours[weekdayIndex][0][1]
        val endTime = openingHours[weekdayIndex][1][0] * 60 + openingHours[weekdayIndex][1][1]
        i = startTimeTemp
        val chooseDay = dateModels[dayPickerIndex].timestamp
        // minutes since the chosen day's timestamp, shifted by 7 hours
        val currentTime = (System.currentTimeMillis() - chooseDay) / (1000 * 60) + 420
        var count = 0
        // A slot is listed only when it ends by closing, for example 1,050 + 30 <= 1,080.
        loop@ while (i + duration <= endTime) {
            if (i < currentTime) {
                i += duration
                continue@loop
            }
            // With i = 600 and a 30-minute duration, the label is "10:00 - 10:30".
            val timeString = "${String.format("%02d", i / 60)}:${String.format("%02d", i % 60)} - " +
                    "${String.format("%02d", (i + duration) / 60)}:${String.format("%02d", (i + duration) % 60)}"
            if (findViewById<TextView>(R.id.tvTime).text == timeString) {// preselect the slot currently shown
                selectedTimeIndex = count
            }
            timeSlots.add(timeString)
            i += duration
            count++
        }
        // With no slot left, no dialog opens and nothing changes.
        if (timeSlots.isEmpty()) return
        val mBuilder: AlertDialog.Builder = AlertDialog.Builder(this@BookingManagingActivity).setView(mDialogView)
        mDialogView.setBackgroundColor(Color.TRANSPARENT)
        mBuilder.setCancelable(false)

        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).wrapSelectorWheel = false
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).minValue = 0
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).maxValue = timeSlots.size - 1
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).displayedValues = Array(timeSlots.size) { timeSlots[it] }
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).value = selectedTimeIndex
        selectedTimeIndex = mDialogView.findViewById<NumberPicker>(R.id.pickerDay).value
        val mAlertDialog = mBuilder.create()

        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.show()
        mAlertDialog.findViewById<Button>(R.id.btCancel)!!.setOnClickListener(AlertDialogDismissListener(mAlertDialog))
        mAlertDialog.findViewById<Button>(R.id.btOK)!!.setOnClickListener {
            // The label's start is parsed back into seconds, so "10:00" gives 36,000. The day
            // itself stays as chosen in the date picker.
            findViewById<TextView>(R.id.tvTime).text = timeSlots[selectedTimeIndex]
            val startTime: String = timeSlots[selectedTimeIndex].split(" - ")[0]
            val hours: Long = startTime.split(":")[0].toLong() * 60 * 60
            val minute: Long = startTime.split(":")[1].toLong() * 60
            timeOffsetSeconds = hours + minute
            Log.d("TimeSelect", (chooseDay / 1000 + timeOffsetSeconds ).toString())
            mAlertDialog.dismiss()
        }

        // selectedTimeIndex starts at the slot matching the shown time, or keeps its previous
        // value limited to the list, and the wheel updates it.
        mDialogView.findViewById<NumberPicker>(R.id.pickerDay).setOnValueChangedListener { numberPicker, _, _ -> selectedTimeIndex = numberPicker.value }
    }

    /**
     * Shows the message, opens BookingJoinStatusActivity with the status under the "status" extra,
     * and closes this screen so Back does not come back to it.
     */
    fun showResultAndFinish(status: Int, message: String?) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show()

        val intent = Intent(
            this@BookingManagingActivity,
            BookingJoinStatusActivity::class.java
        )
        intent.putExtra("status", status)
        startActivity(intent)
        finish()
    }

    /**
     * Per weekday from Sunday to Saturday, this holds [open, close], each as [hour, minute].
     * Entries are only appended, and lookups by weekday read the first seven.
     */
    private val openingHours = arrayListOf<ArrayList<Array<Int>>>()

    /**
     * Each open day arrives as two "HH:mm" strings with the start first, so "09:30" becomes [9,
     * 30].
     */
    fun loadOpeningHours(openingHours: BookingSlotResponse.OpeningHours) {
        val hours = arrayOf(
            openingHours.SUN,
            openingHours.MON,
            openingHours.TUE,
            openingHours.WED,
            openingHours.THU,
            openingHours.FRI,
            openingHours.SAT
        )
        for (i in hours.indices) {
            if (hours[i] != null) {
                val start: List<String> = hours[i]!![0].split(":")
                val tempArr = arrayListOf<Array<Int>>()
                val end: List<String> = hours[i]!![1].split(":")
                tempArr.add(arrayOf(start[0].toInt(), start[1].toInt()))
                tempArr.add(arrayOf(end[0].toInt(), end[1].toInt()))
                this.openingHours.add(tempArr)
            } else {
                // closed day: fall back to 08:00 - 18:00
                this.openingHours.add(ArrayList())
                this.openingHours.last().add(arrayOf(8, 0))
                this.openingHours.last().add(arrayOf(18, 0))
            }
        }
    }

    /**
     * Turns on the action bar's up arrow, which onOptionsItemSelected handles by finishing.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Removes the receiver registered in onResume; the null check covers the case where it was
     * never registered.
     */
    override fun onDestroy() {
        val receiver = closeReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            closeReceiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            finish()

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reports app activation to the Facebook SDK's event logger. It then registers a receiver for
     * the "close_booking_before_success" action with the account authority category, and that
     * receiver closes the screen. The null guard keeps repeated resumes from registering it twice.
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and it stays registered until
     * onDestroy.
     */
    override fun onResume() {
        super.onResume()
        AppEventsLogger.activateApp(application)
        if (closeReceiver == null) {
            val filter = IntentFilter()
            filter.addAction("close_booking_before_success")
            filter.addCategory(getString(R.string.account_authority))
            closeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    finish()
                }
            }
            ContextCompat.registerReceiver(this, closeReceiver!!, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }
}
