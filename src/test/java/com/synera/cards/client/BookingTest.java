package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.yaowarat.R;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** My appointments, the bookable activities, booking one, editing and removing a waiting one. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    private static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("EEE d MMMM yyyy HH:mm", Locale.ENGLISH);
    private final TimeZone hostZone = TimeZone.getDefault();
    private ActivityController<BookingActivity> booking;
    private BookingSlotActivity slots;
    private BookingDetailActivity detail;

    @Before
    public void signIn() {
        TimeZone.setDefault(TimeZone.getTimeZone(BANGKOK));  // a phone in Thailand, as the app assumes (UTC+7)
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
    }

    @After
    public void hostZone() {
        TimeZone.setDefault(hostZone);
    }

    /** The card's home, its Booking tab. */
    private BookingActivity bookingTab() throws Exception {
        CardHomeActivity home = Ui.launch(new Intent(Ui.app(), CardHomeActivity.class).putExtra("card_id", "OL1001"));
        View[] found = new View[1];
        Ui.waitFor("the Booking tab", () -> (found[0] = label(home.getWindow().getDecorView(), "Booking")) != null);
        View item = found[0];
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        booking = Robolectric.buildActivity(BookingActivity.class, Ui.nextStarted(home, BookingActivity.class)).setup();
        return booking.get();
    }

    private static View label(View v, String text) {
        if (v.getId() == R.id.label && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = label(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the list to show these appointments (activity / status). */
    private static void listed(BookingActivity b, String... rows) {
        RecyclerView rv = b.findViewById(R.id.rv_appointment);
        Ui.waitFor("the appointments " + Arrays.toString(rows), () -> rv.getAdapter() != null && rows(rv, R.id.tv_activity_name, R.id.tv_status).equals(Arrays.asList(rows)));
    }

    private static int count(String path) {
        return (int) TestApp.backend.calls.stream().filter(c -> c.equals("POST " + path)).count();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static List<String> rows(RecyclerView rv, int... ids) {
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) row.append(row.length() > 0 ? " / " : "").append(text(rv.getChildAt(i), id));
            rows.add(row.toString());
        }
        return rows;
    }

    private static RecyclerView appointments(BookingActivity b) {
        return b.findViewById(R.id.rv_appointment);
    }

    private static JsonObject appointment(String id) {
        for (JsonElement a : TestApp.backend.data().getAsJsonArray("accounts"))
            if (a.getAsJsonObject().has("appointments"))
                for (JsonElement e : a.getAsJsonObject().getAsJsonArray("appointments"))
                    if (e.getAsJsonObject().get("appointment_id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static String bangkok(JsonObject appointment) {
        return MINUTE.format(Instant.ofEpochSecond(appointment.get("start_time").getAsLong()).atZone(BANGKOK));
    }

    /** Puts the waiting appointment 8002 (Jewellery cleaning: Mon, Wed, Fri, Sun) at 10:30 on a Mon/Wed/Fri two days ahead or later. */
    private static LocalDateTime waitingAt1030() {
        LocalDate d = LocalDate.now(BANGKOK).plusDays(2);
        while (!Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY).contains(d.getDayOfWeek())) d = d.plusDays(1);
        LocalDateTime t = d.atTime(10, 30);
        synchronized (TestApp.backend) {
            appointment("8002").addProperty("start_time", t.atZone(BANGKOK).toEpochSecond());
        }
        return t;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Turns the dialog's wheel to the row with this text, as a swipe does, and presses OK. */
    private static void pick(Dialog dialog, String row) {
        NumberPicker wheel = dialog.findViewById(R.id.pickerDay);
        int index = Arrays.asList(wheel.getDisplayedValues()).indexOf(row);
        assertTrue(row + " in " + Arrays.toString(wheel.getDisplayedValues()), index >= 0);
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal", ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
        dialog.findViewById(R.id.btOK).performClick();
    }

    private static String[] wheel(Dialog dialog) {
        return ((NumberPicker) dialog.findViewById(R.id.pickerDay)).getDisplayedValues();
    }

    /** Book → the bookable activities → one by name → Join: the booking screen with its days loaded. */
    private BookingManagingActivity join(BookingActivity b, String activity) throws Exception {
        b.findViewById(R.id.btAddActivity).performClick();
        slots = Ui.launch(Ui.nextStarted(b, BookingSlotActivity.class));
        RecyclerView rv = slots.findViewById(R.id.rv_booking_slot);
        Ui.waitFor("the activities", () -> rv.getAdapter() != null);
        rv.getChildAt(rows(rv, R.id.tv_activity_name).indexOf(activity)).performClick();
        detail = Ui.launch(Ui.nextStarted(slots, BookingDetailActivity.class));
        detail.findViewById(R.id.btDetailJoin).performClick();
        return opened(Ui.launch(Ui.nextStarted(detail, BookingManagingActivity.class)));
    }

    private static BookingManagingActivity opened(BookingManagingActivity m) {
        Ui.waitFor("the bookable days", () -> text(m, R.id.tvDate).length() > 0);
        return m;
    }

    @Test
    public void theBookingTabListsMyActiveAndInactiveAppointmentsAndARowOpensIt() throws Exception {
        BookingActivity b = bookingTab();
        listed(b, "Ring sizing / Approved", "Jewellery cleaning / Wait");
        ViewGroup tabs = (ViewGroup) ((ViewGroup) b.findViewById(R.id.bookingTab)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue("the loader shows while the list loads", loader instanceof ProgressDialog && loader.getWindow().getDecorView().getVisibility() == View.VISIBLE);
        listed(b, "Jewellery cleaning / Approved");
        assertEquals(View.GONE, loader.getWindow().getDecorView().getVisibility());
        tabs.getChildAt(0).performClick();
        listed(b, "Ring sizing / Approved", "Jewellery cleaning / Wait");
        appointments(b).getChildAt(0).performClick();
        BookingAppointmentDetailActivity detail = Ui.launch(Ui.nextStarted(b, BookingAppointmentDetailActivity.class));
        Ui.waitFor("the appointment", () -> text(detail, R.id.tvActivityName).length() > 0);
        assertEquals("Ring sizing", text(detail, R.id.tvActivityName));
        assertEquals("Approved", text(detail, R.id.tvStatus));
        assertEquals("+66812345678", text(detail, R.id.tvPhone));
        assertEquals("Size 52", text(detail, R.id.etRemark));
        assertFalse("no edit or remove for an approved appointment", shadowOf(detail).getOptionsMenu().hasVisibleItems());
    }

    @Test
    public void aServerErrorKeepsTheListAndHidesTheLoader() throws Exception {
        BookingActivity b = bookingTab();
        listed(b, "Ring sizing / Approved", "Jewellery cleaning / Wait");
        synchronized (TestApp.backend) {
            TestApp.backend.account("somchai").getAsJsonArray("appointments").add("broken");  // the server answers HTTP 500
        }
        ((ViewGroup) ((ViewGroup) b.findViewById(R.id.bookingTab)).getChildAt(0)).getChildAt(1).performClick();
        Dialog loader = ShadowDialog.getLatestDialog();
        Ui.waitFor("the loader hidden", () -> loader.getWindow().getDecorView().getVisibility() == View.GONE);
        listed(b, "Ring sizing / Approved", "Jewellery cleaning / Wait");
    }

    @Test
    public void bookListsTheActivitiesMergedPerActivityByNameAndARowShowsOne() throws Exception {
        BookingActivity b = bookingTab();
        b.findViewById(R.id.btAddActivity).performClick();
        BookingSlotActivity slots = Ui.launch(Ui.nextStarted(b, BookingSlotActivity.class));
        RecyclerView rv = slots.findViewById(R.id.rv_booking_slot);
        Ui.waitFor("the activities", () -> rv.getAdapter() != null);
        assertEquals(Arrays.asList("Jewellery cleaning / Khun Lek", "Ring sizing / Khun Dao"), rows(rv, R.id.tv_activity_name, R.id.tv_manager_name));
        rv.getChildAt(1).performClick();
        Intent open = Ui.nextStarted(slots, BookingDetailActivity.class);
        assertEquals("its two slots, merged", "MON,TUE,WED,THU,FRI,SAT::SUN", open.getStringExtra("ARG_ARRAY_INT_DAY"));
        BookingDetailActivity detail = Ui.launch(open);
        ImageView image = detail.findViewById(R.id.imgActivity);
        Ui.waitFor("the activity and its image", () -> text(detail, R.id.tvSlotDetail).length() > 0 && image.getDrawable() != null);
        assertEquals("Ring sizing", text(detail, R.id.tvSlotActivityName));
        assertEquals("Resize a ring while you wait.", text(detail, R.id.tvSlotDetail));
    }

    @Test
    public void bookingADayAndATimeAddsAWaitingAppointmentAndClosesTheBookingScreens() throws Exception {
        BookingActivity b = bookingTab();
        BookingManagingActivity m = join(b, "Ring sizing");
        m.findViewById(R.id.tvDate).performClick();
        String day = wheel(latestDialog())[5];  // days ahead, after the approved 8001 (two days ahead)
        pick(latestDialog(), day);
        m.findViewById(R.id.imgArrowTime).performClick();
        pick(latestDialog(), "11:30 - 12:00");
        assertEquals("11:30 - 12:00", text(m, R.id.tvTime));
        ((EditText) m.findViewById(R.id.etRemark)).setText("Size 50");
        m.findViewById(R.id.btDetailJoin).performClick();
        Intent status = Ui.nextStarted(m, BookingJoinStatusActivity.class);
        assertEquals(200, status.getIntExtra("status", 0));
        JsonObject made = appointment(newest());
        assertEquals("W", made.get("status").getAsString());
        assertEquals(day + " 11:30", bangkok(made));
        assertEquals("Size 50", made.get("remark").getAsString());
        assertEquals("0812345678", made.get("mobile").getAsString());

        Ui.launch(status).findViewById(R.id.btGotIt).performClick();
        assertTrue("the booking screens close", slots.isFinishing() && detail.isFinishing());
        booking.pause().resume();
        listed(b, "Ring sizing / Approved", "Jewellery cleaning / Wait", "Ring sizing / Wait");
    }

    private static String newest() {
        JsonElement last = null;
        for (JsonElement a : TestApp.backend.data().getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("user").getAsString().equals("somchai"))
                for (JsonElement e : a.getAsJsonObject().getAsJsonArray("appointments")) last = e;
        return last.getAsJsonObject().get("appointment_id").getAsString();
    }

    /** The list's row of appointment 8002 → its detail. */
    private BookingAppointmentDetailActivity waitingDetail() throws Exception {
        BookingActivity b = bookingTab();
        listed(b, "Ring sizing / Approved", "Jewellery cleaning / Wait");
        appointments(b).getChildAt(1).performClick();
        Intent open = Ui.nextStarted(b, BookingAppointmentDetailActivity.class);
        assertEquals(8002, open.getIntExtra("ARG_APPOINTMENT_ID", 0));
        assertEquals("the appointment's own slot", 62, open.getIntExtra("ARG_SLOT_ID", 0));
        BookingAppointmentDetailActivity detail = Ui.launch(open);
        Ui.waitFor("the appointment", () -> text(detail, R.id.tvActivityName).length() > 0);
        return detail;
    }

    @Test
    public void aWaitingAppointmentIsEditedThenRemoved() throws Exception {
        LocalDateTime at = waitingAt1030();
        BookingAppointmentDetailActivity detail = waitingDetail();
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_edit);
        BookingManagingActivity m = opened(Ui.launch(Ui.nextStarted(detail, BookingManagingActivity.class)));
        assertEquals("UPDATE", text(m, R.id.btDetailJoin));
        m.findViewById(R.id.tvTime).performClick();
        pick(latestDialog(), "14:00 - 15:00");
        ((EditText) m.findViewById(R.id.etRemark)).setText("Three rings");
        m.findViewById(R.id.btDetailJoin).performClick();
        assertEquals(200, Ui.nextStarted(m, BookingJoinStatusActivity.class).getIntExtra("status", 0));
        assertEquals(MINUTE.format(at.withHour(14).withMinute(0)), bangkok(appointment("8002")));
        assertEquals("Three rings", appointment("8002").get("remark").getAsString());

        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_remove);
        Ui.waitFor("the removal", detail::isFinishing);
        assertEquals("Remove appointment success", ShadowToast.getTextOfLatestToast());
        assertEquals("C", appointment("8002").get("status").getAsString());
    }

    @Test
    public void editingKeepsTheAppointmentsSlotDayAndMinute() throws Exception {
        LocalDateTime at = waitingAt1030();
        String day = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH).format(at);
        BookingAppointmentDetailActivity detail = waitingDetail();
        shadowOf(detail).clickMenuItem(R.id.bookingTab_bt_edit);
        Intent edit = Ui.nextStarted(detail, BookingManagingActivity.class);
        BookingManagingActivity m = opened(Ui.launch(edit));
        assertEquals(day, text(m, R.id.tvDate));
        assertEquals("10:30 - 11:30", text(m, R.id.tvTime));
        m.findViewById(R.id.tvTime).performClick();
        assertEquals("the times of the appointment's day", "09:00 - 10:00", wheel(latestDialog())[0]);
        latestDialog().findViewById(R.id.btCancel).performClick();
        m.findViewById(R.id.btDetailJoin).performClick();
        assertEquals(200, Ui.nextStarted(m, BookingJoinStatusActivity.class).getIntExtra("status", 0));
        assertEquals(MINUTE.format(at), bangkok(appointment("8002")));

        BookingManagingActivity again = opened(Ui.launch(edit));
        again.findViewById(R.id.tvDate).performClick();
        latestDialog().findViewById(R.id.btOK).performClick();
        assertEquals("OK on the wheel as shown keeps the day", day, text(again, R.id.tvDate));
    }

    @Test
    public void aLocalPhoneNumberIsKeptAndAnInvalidOneIsRefused() throws Exception {
        synchronized (TestApp.backend) {
            TestApp.backend.data().getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("tel", "0898765432");
        }
        BookingManagingActivity m = join(bookingTab(), "Jewellery cleaning");
        assertEquals("0898765432", Ui.app().getSharedPreferences("CustomerInformation", android.content.Context.MODE_PRIVATE).getString("tel", null));
        EditText phone = m.findViewById(R.id.etPhone);
        assertEquals("0898765432", phone.getText().toString());
        phone.setText("0898");
        m.findViewById(R.id.btDetailJoin).performClick();
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(m.findViewById(R.id.btDetailJoin).isEnabled());
        assertEquals(0, count("/v2_book_appointment"));
    }
}
