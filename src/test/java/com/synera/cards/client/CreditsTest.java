package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.yaowarat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: credits and payments. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    /** Signs somchai in, syncs his cards and gives card OL1001 a second wallet (80 PT) next to Gold Wallet (500 THB). */
    private static void signedIn() {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
        synchronized (TestApp.backend) {
            TestApp.backend.data().getAsJsonArray("credits").add(JsonParser.parseString(
                    "{cdid:'2',card_id:'OL1001',credit_name:'Silver Points',credit_unit:'PT',can_buy:'N',prices:[]}"));
            TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject("OL1001")
                    .getAsJsonObject("credits").addProperty("2", 80);
        }
    }

    private static View row(RecyclerView rv, int i) {
        Ui.waitFor("row " + i, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void creditTabListsTheWalletsAndARowOpensItsHistory() throws Exception {
        signedIn();
        CreditList list = Ui.launch(new Intent(Ui.app(), CreditList.class).putExtra("card_id", "OL1001"));
        RecyclerView rv = list.findViewById(R.id.listview);
        View gold = row(rv, 0);
        assertEquals("Gold Wallet", text(gold, R.id.title));
        assertEquals("500", text(gold, R.id.point));
        assertEquals("Silver Points", text(row(rv, 1), R.id.title));
        assertEquals("80", text(row(rv, 1), R.id.point));
        gold.performClick();
        CreditsActivity credits = Ui.launch(Ui.nextStarted(list));
        RecyclerView history = credits.findViewById(R.id.listview);
        View header = row(history, 0);
        System.out.println(TestApp.backend.calls);
        assertEquals("500", text(header, R.id.point));
        assertEquals("THB", text(header, R.id.unit));
        assertEquals("Top up", text(row(history, 1), R.id.title));
        assertEquals("Gold Wallet", credits.getSupportActionBar().getTitle().toString());
    }
}
