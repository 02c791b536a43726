package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.services.FcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Push messages as FCM hands them to FcmListenerService, with somchai signed in at his card OL1001. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private NotificationManager nm;
    private FcmListenerService service;

    @Before
    public void signedInAtTheCard() {
        Ui.signIn("somchai", "somchai123");
        Ui.nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        nm = Ui.app().getSystemService(NotificationManager.class);
        service = Robolectric.buildService(FcmListenerService.class).create().get();
    }

    /** A message as FCM delivers it: its data fields (and any gcm.* keys) in the bundle. */
    private void receive(String... fields) {
        Bundle b = new Bundle();
        for (int i = 0; i < fields.length; i += 2) b.putString(fields[i], fields[i + 1]);
        nm.cancelAll();
        service.onMessageReceived(new RemoteMessage(b));
    }

    private Notification posted() {
        Ui.waitFor("a notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** The screen the notification opens. */
    private static Intent opens(Notification n) {
        Intent[] all = shadowOf(n.contentIntent).getSavedIntents();
        return all[all.length - 1];
    }

    private static boolean broadcast(String action) {
        return shadowOf(Ui.app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void cardMessagesOpenTheCardPageOnTheirView() {
        String[][] views = {{"booking", "1"}, {"coupon", "2"}, {"shop_order", "3"}, {"got_point", "4"}, {"credits", "6"}, {"feed", "7"}};
        for (String[] v : views) {
            receive("command", v[0], "id", "1001", "obj_id", "77", "msg", "News of " + v[0]);
            Notification n = posted();
            assertEquals("Yaowarat Gold", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("News of " + v[0], n.extras.getString(Notification.EXTRA_TEXT));
            Intent screen = opens(n);
            assertEquals(WebActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(v[0], Integer.parseInt(v[1]), screen.getIntExtra("extra.view", 0));
            assertEquals("1001", screen.getStringExtra("extra.id").replace("OL", ""));
        }
        assertTrue(broadcast("updatepoint"));
        assertTrue(broadcast("updatecredit"));
        assertTrue(broadcast("updatecoupon"));
    }

    @Test
    public void otherMessagesOpenTheirScreens() {
        receive("command", "helpdesk", "id", "OL1001", "msg", "We replied");
        assertEquals(HelpdeskList.class.getName(), opens(posted()).getComponent().getClassName());
        assertTrue(broadcast("updatehelpdesk"));
        receive("command", "post", "id", "1001", "pid", "3001", "msg", "New post");
        Intent post = opens(posted());
        assertEquals(TestCommentActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("3001", post.getStringExtra("pid"));
        receive("command", "store", "obj_id", "OL1001", "msg", "New in the shop");
        Intent store = opens(posted());
        assertEquals(CardHomeActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(9, store.getIntExtra("tab_id", 0));
        receive("command", "level", "id", "1001", "msg", "You are Platinum now");
        assertEquals(InformationActivity.class.getName(), opens(posted()).getComponent().getClassName());
        receive("command", "news", "msg", "Gold price today");
        assertEquals(NewsActivity.class.getName(), opens(posted()).getComponent().getClassName());
        receive("command", "link", "title", "Sale", "link", "https://news.qrhost.example/sale", "msg", "Sale");
        Notification link = posted();
        assertEquals("Sale", link.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://news.qrhost.example/sale", opens(link).getDataString());
    }

    @Test
    public void aPointUseRequestOpensTheCardAndAsksToConfirm() {
        receive("command", "use_point_confirm", "id", "OL1001", "tid", "T-9", "point", "50", "remark", "Gold ring");
        Intent confirm = shadowOf(Ui.app()).getBroadcastIntents().stream().filter(i -> "confirm_point".equals(i.getAction())).findFirst().get();
        assertEquals("50", confirm.getStringExtra("point"));
        assertEquals("Gold ring", confirm.getStringExtra("remark"));
        Intent web = shadowOf(Ui.app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1001", web.getStringExtra("extra.id"));
        receive("command", "use_point_cancel", "tid", "T-9");
        assertTrue(broadcast("dismiss_point"));
    }

    @Test
    public void messagesOfAnotherCardOrWithoutKnownCommandShowNothing() throws Exception {
        receive("command", "got_point", "id", "1002", "msg", "Points at Noodle House");
        receive("command", "use_point_confirm", "id", "OL1002", "tid", "T-8", "point", "5", "remark", "Noodles");
        receive("command", "no_such_command", "id", "1001", "msg", "?");
        Ui.waitFor("the looper", () -> true);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(shadowOf(Ui.app()).getNextStartedActivity());
        receive("gcm.n.e", "1", "gcm.n.title", "Hello", "gcm.n.body", "A plain message");
        Notification plain = posted();
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A plain message", plain.extras.getString(Notification.EXTRA_TEXT));
    }
}
