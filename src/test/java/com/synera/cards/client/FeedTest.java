package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.services.FcmListenerService;
import com.synera.cards.yaowarat.R;
import com.synera.imagepickercropper.PickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.adapter.FeedAdapter;
import app.feed.FeedFragment;
import app.feed.MessageFragment;

/** The feed, a post's comments, news, the helpdesk chat and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void signIn() {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
    }

    private static JsonObject post(String id) {
        for (JsonElement p : TestApp.backend.data().getAsJsonArray("posts"))
            if (p.getAsJsonObject().get("feed_id").getAsString().equals(id)) return p.getAsJsonObject();
        return null;
    }

    private static void addPost(String id, String created) {
        synchronized (TestApp.backend) {
            TestApp.backend.data().getAsJsonArray("posts").add(JsonParser.parseString("{feed_id:'" + id + "',card_id:'OL1001',detail:'Post "
                    + id + "',image:'',created:'" + created + "',likes:[],comments:[]}"));
        }
    }

    /** Card home of OL1001, which opens on its feed tab; returns the feed once its list has the rows. */
    private static FeedFragment feed(int rows) throws Exception {
        CardHomeActivity home = Ui.launch(new Intent(Ui.app(), CardHomeActivity.class).putExtra("card_id", "OL1001"));
        FeedFragment[] f = new FeedFragment[1];
        Ui.waitFor("the feed rows", () -> {
            for (Fragment x : home.getSupportFragmentManager().getFragments())
                if (x.getClass() == FeedFragment.class && x.getView() != null) f[0] = (FeedFragment) x;
            return f[0] != null && list(f[0]).getAdapter().getItemCount() >= rows;
        });
        return f[0];
    }

    private static RecyclerView list(FeedFragment f) {
        return f.getView().findViewById(R.id.feedlist);
    }

    private static String ids(RecyclerView list) {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add(((FeedAdapter) list.getAdapter()).getItem(i));
        return ids.toString();
    }

    /** The row's view of that id, the list laid out tall enough to show every row. */
    private static View row(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position, id)).getText().toString();
    }

    /** Opens the comment screen of the feed's second post (3001) with its comment button. */
    private static TestCommentActivity openPost() throws Exception {
        FeedFragment f = feed(2);
        row(list(f), 1, R.id.feed_comment_button).performClick();
        return Ui.launch(Ui.nextStarted(f.getActivity()));
    }

    /** A JPEG file, as the image picker returns it. */
    private static Uri pickedImage() throws Exception {
        File file = new File(Ui.app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static void pickImage(Activity screen) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PickActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pickedImage()));
    }

    @Test
    public void feedTabListsPagesAndRefreshesThePosts() throws Exception {
        for (int i = 0; i < 10; i++) addPost(String.valueOf(3100 + i), "-" + (10 + i) + "d");
        FeedFragment f = feed(10);
        RecyclerView list = list(f);
        assertEquals("[3002, 3001, 3100, 3101, 3102, 3103, 3104, 3105, 3106, 3107]", ids(list));
        assertEquals("New 96.5% gold collection has arrived!", text(list, 1, R.id.item_feed_detail));
        list.scrollToPosition(9);
        Ui.waitFor("the next page", () -> list.getAdapter().getItemCount() == 12);
        assertTrue(ids(list).endsWith("3107, 3108, 3109]"));
        addPost("3200", "+0d");
        f.onRefresh(); // what the swipe-refresh layout calls on a pull
        Ui.waitFor("the new post", () -> "3200".equals(((FeedAdapter) list.getAdapter()).getItem(0)));
    }

    @Test
    public void likeUnlikeAndShareAPost() throws Exception {
        FeedFragment f = feed(2);
        RecyclerView list = list(f);
        assertEquals("[3002, 3001]", ids(list));
        assertEquals("", text(list, 0, R.id.feed_like_button));
        row(list, 0, R.id.feed_like_button).performClick();
        assertEquals("1 like", text(list, 0, R.id.feed_like_button));
        Ui.waitFor("the like", () -> post("3002").getAsJsonArray("likes").toString().equals("[\"1001\"]"));
        row(list, 0, R.id.feed_like_button).performClick();
        assertEquals("", text(list, 0, R.id.feed_like_button));
        Ui.waitFor("the unlike", () -> post("3002").getAsJsonArray("likes").size() == 0);

        row(list, 1, R.id.feed_share_button).performClick();
        Intent share = Ui.nextStarted(f.getActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(TestApp.backend.baseUrl() + "onlinecard/post/3001", share.getStringExtra(Intent.EXTRA_TEXT));
        Ui.waitFor("the share report", () -> post("3001").has("shares"));
    }

    /** The comments below the post, newest first; "+img" marks one with an image. */
    private static String comments(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            out.add(c.getString(c.getColumnIndexOrThrow("comment")) + (c.getString(c.getColumnIndexOrThrow("image")).isEmpty() ? "" : "+img"));
        }
        return out.toString();
    }

    @Test
    public void commentsOfAPostWriteWithAndWithoutImageDeleteOwnAndShare() throws Exception {
        TestCommentActivity post = openPost();
        ListView comments = post.findViewById(R.id.feedlist);
        Ui.waitFor("the comments", () -> comments.getCount() == 2);
        assertEquals("New 96.5% gold collection has arrived!", ((TextView) post.findViewById(R.id.item_feed_detail)).getText().toString());
        assertEquals("[Beautiful!]", comments(comments));
        assertFalse("an empty comment can't be sent", post.sendButton.isEnabled());

        post.commentText.setText("Nice <b>ring</b>");
        post.sendButton.performClick();
        Ui.waitFor("the comment", () -> comments.getCount() == 3);
        comments.measure(0, 0);
        comments.layout(0, 0, 320, 2000);
        assertEquals("Nice ring", ((TextView) comments.getChildAt(1).findViewById(R.id.post_comment)).getText().toString());

        post.findViewById(R.id.msg_add_image).performClick();
        pickImage(post);
        assertTrue(post.sendButton.isEnabled());
        post.sendButton.performClick();
        Ui.waitFor("the image comment", () -> comments.getCount() == 4);
        assertEquals("[+img, Nice <b>ring</b>, Beautiful!]", comments(comments));
        assertTrue(post("3001").getAsJsonArray("comments").get(2).getAsJsonObject().get("image").getAsString().startsWith("upload/"));

        comments.setItemChecked(2, true);
        comments.setItemChecked(3, true);
        assertEquals("only an own comment can be checked", 1, comments.getCheckedItemCount());
        java.lang.reflect.Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ((ActionMode) modeField.get(comments)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        Ui.waitFor("the deletion", () -> comments.getCount() == 3);
        assertEquals("[+img, Beautiful!]", comments(comments));
        Ui.waitFor("the stand-in's deletion", () -> post("3001").getAsJsonArray("comments").size() == 2);

        post.findViewById(R.id.feed_share_button).performClick();
        assertEquals(TestApp.backend.baseUrl() + "onlinecard/post/3001", Ui.nextStarted(post).getStringExtra(Intent.EXTRA_TEXT));
        Ui.waitFor("the share report", () -> post("3001").has("shares"));
    }

    /** The chat's rows in order: sender type (C customer, M merchant) and text, "+img" for an image. */
    private static String chat(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out.add(((FeedAdapter) list.getAdapter()).getItemType(i) + ":" + text(list, i, R.id.item_feed_detail)
                    + (row(list, i, R.id.item_feed_image).getVisibility() == View.VISIBLE ? "+img" : ""));
        return out.toString();
    }

    @Test
    public void helpdeskChatSendsTextAndImagesAndAPushBringsTheReply() throws Exception {
        MessageFragment.clearInstance(); // its shared instance outlives a test, not the app's process
        HelpdeskList chat = Ui.launch(new Intent(Ui.app(), HelpdeskList.class).putExtra("card_id", "OL1001"));
        Ui.waitFor("the messages", () -> chat.findViewById(R.id.feedlist) != null
                && ((RecyclerView) chat.findViewById(R.id.feedlist)).getAdapter().getItemCount() == 2);
        RecyclerView list = chat.findViewById(R.id.feedlist);
        assertEquals("[C:Do you resize rings?, M:Yes, book a ring sizing slot in the app.]", chat(list));
        MessageFragment m = (MessageFragment) chat.getSupportFragmentManager().findFragmentByTag("mytags");
        assertFalse(m.sendButton.isEnabled());
        m.sendButton.performClick();
        m.commentText.setText("Ring size 52?");
        m.sendButton.performClick();
        Ui.waitFor("the message", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("an empty message is not sent", 1, TestApp.backend.calls.stream().filter("POST /api/helpdesk/postmsg"::equals).count());

        m.addImageButton.performClick();
        pickImage(chat);
        m.sendButton.performClick();
        Ui.waitFor("the image", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("[C:Do you resize rings?, M:Yes, book a ring sizing slot in the app., C:Ring size 52?, C:+img]", chat(list));

        synchronized (TestApp.backend) {
            TestApp.backend.account("somchai").getAsJsonObject("helpdesk").getAsJsonArray("OL1001").add(JsonParser.parseString(
                    "{msg_id:'20',timestamp:'+1d',msg:'Size 52 is in stock',image:'',user_type:'M',username:'Yaowarat Gold'}"));
        }
        Bundle push = new Bundle();
        push.putString("command", "helpdesk");
        push.putString("id", "OL1001");
        push.putString("msg", "Size 52 is in stock");
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Ui.waitFor("the reply", () -> list.getAdapter().getItemCount() == 5);
        assertTrue(chat(list).endsWith("C:+img, M:Size 52 is in stock]"));
    }

    @Test
    public void theHelpdeskOpenedAgainSendsItsNewPrefillNotTheOldOne() throws Exception {
        MessageFragment.clearInstance();
        Intent open = new Intent(Ui.app(), HelpdeskList.class).putExtra("card_id", "OL1001");
        org.robolectric.android.controller.ActivityController<HelpdeskList> first =
                Robolectric.buildActivity(HelpdeskList.class, new Intent(open).putExtra("initstring", "Order ID:9001")).setup();
        Ui.waitFor("the first prefill", () -> chat(first.get().findViewById(R.id.feedlist)).endsWith("C:Order ID:9001]"));
        first.pause().stop().destroy();  // back to the order, later its chat opened again from another order
        HelpdeskList again = Ui.launch(new Intent(open).putExtra("initstring", "Order ID:9002"));
        Ui.waitFor("the new prefill", () -> chat(again.findViewById(R.id.feedlist)).endsWith("C:Order ID:9001, C:Order ID:9002]"));
    }

    @Test
    public void newsListsTheNewsAndReconnectRetriesAFailedFetch() throws Exception {
        MycardsActivity cards = Ui.launch(new Intent(Ui.app(), MycardsActivity.class));
        int port = TestApp.backend.port();
        TestApp.backend.stop();
        cards.findViewById(R.id.create_bar_update).performClick();
        NewsActivity news = Ui.launch(Ui.nextStarted(cards));
        Ui.waitFor("the failed fetch", () -> news.reconnectButton.getVisibility() == View.VISIBLE);
        assertEquals(Ui.app().getString(R.string.MSG_NETWORK_ERROR), news.messageView.getText().toString());
        TestApp.backend.start(port);
        news.reconnectButton.performClick();
        ListView list = news.findViewById(R.id.activity_news_listview);
        Ui.waitFor("the news", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, news.reconnectButton.getVisibility());
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        assertEquals("Noodle House", ((TextView) list.getChildAt(0).findViewById(R.id.news_title)).getText().toString());
        assertEquals("Yaowarat Gold", ((TextView) list.getChildAt(1).findViewById(R.id.news_title)).getText().toString());
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean fullScreen(ImageFullViewActivity viewer) {
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && !viewer.getSupportActionBar().isShowing();
    }

    @Test
    public void postImageViewerTogglesFullScreenSharesAndSavesToTheGallery() throws Exception {
        FeedFragment f = feed(2);
        row(list(f), 1, R.id.item_feed_image).performClick();  // the post's image in the feed: its link, an image path
        assertEquals(TestApp.backend.baseUrl() + "img/post/3001", Ui.nextStarted(f.getActivity(), ImageFullViewActivity.class).getStringExtra("cardurl"));
        TestCommentActivity post = openPost();
        post.findViewById(R.id.item_feed_image).performClick();
        ImageFullViewActivity viewer = Ui.launch(Ui.nextStarted(post));
        assertTrue(viewer.cardUrl.startsWith(TestApp.backend.baseUrl() + "img/post/"));
        PhotoView photo = viewer.findViewById(R.id.imagefullview);
        Ui.waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        tap(photo);
        assertTrue(fullScreen(viewer));
        tap(photo);
        assertFalse(fullScreen(viewer));

        shadowOf(viewer).clickMenuItem(R.id.action_share_photo);
        assertEquals(viewer.cardUrl, Ui.nextStarted(viewer).getStringExtra(Intent.EXTRA_TEXT));

        Gallery gallery = Gallery.register();
        shadowOf((Application) Ui.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.action_save_photo);
        assertEquals(1, gallery.saved.size());
        assertEquals("image/jpeg", gallery.saved.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(new File(Ui.app().getCacheDir(), "gallery-1").length() > 0);
    }

    /** The device's picture gallery (MediaStore), which Robolectric lacks: keeps the rows and files saved into it. */
    public static class Gallery extends ContentProvider {
        final List<ContentValues> saved = new ArrayList<>();

        /** Registered under MediaStore's authority, as the device's gallery is. */
        static Gallery register() {
            ProviderInfo media = new ProviderInfo();
            media.authority = MediaStore.AUTHORITY;
            return Robolectric.buildContentProvider(Gallery.class).create(media).get();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved.add(values);
            return ContentUris.withAppendedId(uri, saved.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        /** No type, so an image decoder reads the file as a stream (Robolectric decodes no file descriptors of SDK 35). */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
