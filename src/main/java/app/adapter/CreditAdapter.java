/*
 * Lists a card's credit balances, one row per Credit, showing its name, formatted amount and unit.
 * Tapping a row opens CreditsActivity with the card id and that credit's cdid as extras.
 * setCredits replaces the list and redraws everything, and a null list shows no rows.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.Credit;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

import java.util.ArrayList;

public class CreditAdapter extends RecyclerView.Adapter {
    private ArrayList<Credit> credits;
    private LayoutInflater inflater;
    private Context context;
    private String cardId;

    public CreditAdapter(Context context, ArrayList<Credit> credits, String cardId) {
        this.credits = credits;
        this.context = context;
        // The inflater comes from the context's system service and is used for every row.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cardId = cardId;
    }

    /**
     * notifyDataSetChanged is needed because the whole list is swapped, with no per-item change
     * information.
     */
    public void setCredits(ArrayList<Credit> credits) {
        this.credits = credits;
        notifyDataSetChanged();
    }

    /**
     * Row holder. selectedCredit starts as null and is set on each bind, so a tap always works on
     * the credit currently shown in the row.
     */
    public class CreditHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public TextView titleView;
        public TextView pointView, unitView;
        private Context context;
        public Credit selectedCredit;
        public String cardId;
        public CreditHolder(View v, Context context, Credit credit, String cardId) {
            super(v);
            // The whole row view is the click target.
            v.setOnClickListener(this);
            titleView = v.findViewById(R.id.title);
            pointView = v.findViewById(R.id.point);
            unitView = v.findViewById(R.id.unit);
            this.context = context;
            this.selectedCredit = null;
            this.cardId = cardId;
        }

        @Override
        public void onClick(View v) {
            int point = (int)Math.round(selectedCredit.amount);
            String pointStr = String.format("%.2f", selectedCredit.amount);
            if (Math.abs(point - selectedCredit.amount) < 0.0001) {
                pointStr = String.valueOf(point);
            }
            // selectedCredit is set by onBindViewHolder, so a tap is expected only on a row that
            // has been bound.
            Intent intent = new Intent(context, CreditsActivity.class);
            intent.putExtra("cardid", cardId);
            intent.putExtra("cdid", selectedCredit.cdid);
            context.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        if (credits==null) {
            return 0;
        }
        return credits.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CreditHolder h = (CreditHolder)holder;
        Credit credit = credits.get(position);
        // Kept on the holder so that a later tap opens this row's credit even after the holder is
        // recycled and bound again.
        h.selectedCredit = credit;
        h.titleView.setText(credit.credit_name);
        h.pointView.setText(AppUtils.formatDouble(context, credit.amount));
        h.unitView.setText(credit.credit_unit);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_credit, parent, false);
        // The credit argument is null here because the row's credit is supplied at bind time.
        return new CreditAdapter.CreditHolder(v, context, null, cardId);
    }
}
