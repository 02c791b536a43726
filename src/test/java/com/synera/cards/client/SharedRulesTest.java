package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cards.AppUtils;
import app.task.GetCardsTask;
import qrcode.QrCodeGenerator;

/** The shared rules other jobs rest on: the synced cards in CardProvider, QR images, money formatting. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    private static void sync() {
        GetCardsTask task = new GetCardsTask(Ui.app(), null);
        task.execute(new Bundle());
        Ui.waitFor("the card sync", () -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static String card(String cardId, String column) {
        try (Cursor c = Ui.app().getContentResolver().query(CardProvider.CARDS_URI, new String[]{column},
                "card_id like ?", new String[]{cardId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void syncAddsUpdatesAndDeletesTheCardsThatChangedSinceTheLastSync() {
        Ui.signIn("somchai", "somchai123");
        sync();
        assertEquals("Yaowarat Gold", card("OL1001", "name"));
        assertEquals("1", card("OL1001", "has_shop"));
        assertEquals("2", card("OL1001", "type_coupon"));
        assertEquals("Noodle House", card("OL1002", "name"));
        assertEquals("Library card", card("5001", "name"));

        JsonObject member = TestApp.backend.account("somchai").getAsJsonObject("cards");
        member.getAsJsonObject("OL1001").addProperty("changed", "+1d");
        member.getAsJsonObject("OL1002").addProperty("changed", "+1d");
        member.getAsJsonObject("OL1002").addProperty("status", "N");
        for (JsonElement c : TestApp.backend.data().getAsJsonArray("cards"))
            if (c.getAsJsonObject().get("card_id").getAsString().equals("OL1001")) c.getAsJsonObject().addProperty("name", "Yaowarat Gold Plus");
        sync();
        assertEquals("Yaowarat Gold Plus", card("OL1001", "name"));
        assertNull(card("OL1002", "name"));
        assertEquals("Library card", card("5001", "name"));
    }

    @Test
    public void qrImagesDecodeToTheirText() throws Exception {
        String text = "cp:1001:OL1001:55:0:1:7011";
        Bitmap qr = QrCodeGenerator.generate(text, 300);
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
    }

    @Test
    public void pricesShowFreeWholeOrTwoDecimalsWithASpacedSymbol() {
        assertEquals(Ui.app().getString(R.string.Free_Currency), AppUtils.formatCurrency(Ui.app(), 0f, "THB"));
        assertEquals("$ 12", AppUtils.formatCurrency(Ui.app(), 12f, "USD"));
        assertEquals("$ 12.50", AppUtils.formatCurrency(Ui.app(), 12.5f, "USD"));
    }
}
