/*
 * Shows a card's credit history in a RecyclerView: position 0 is a header with the balance text,
 * the unit text and a buy button, and each later position shows one CreditTransaction.
 * getItemViewType tells onCreateViewHolder which layout to inflate, and onBindViewHolder casts the
 * holder using the same position-zero test, so the two must stay in step. updateTransactions swaps
 * the list and the header text, then redraws every row. Tapping the header's buy button opens
 * OnlineCardImageActivity with the card id.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.yaowarat.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.cards.AppUtils;

public class CreditHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * May be null; getItemCount then reports only the header row.
         */
        private ArrayList<CreditTransaction> transactions;
        private LayoutInflater inflater;
        private String cardId;
        private Locale locale;
        private String unitText;
        private String headerText;

        public CreditHistoryAdapter(Context context, ArrayList<CreditTransaction> transactions,String pointText,String unitText,String cardId)
        {
            this.transactions = transactions;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.headerText = pointText;
            this.unitText = unitText;
            this.cardId = cardId;
            // Passed to the relative-time helper when each transaction date is bound.
            locale = AppUtils.getDeviceLocale(context);
        }

        /**
         * Replaces the list and the header text together; notifyDataSetChanged rebinds every row,
         * the header included.
         */
        public void updateTransactions(ArrayList<CreditTransaction> transactions,String pointText) {
            this.transactions = transactions;
            this.headerText = pointText;
            notifyDataSetChanged();
        }

        // One extra row for the header
        @Override
        public int getItemCount() {
            // With three transactions the count is 4, and a null list still shows the header.
            if(transactions !=null)
                return transactions.size() + 1;
            else
                return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(position == 0)
            {
                HeaderViewHolder h = (HeaderViewHolder) holder;
                h.pointView.setText(headerText);
                h.unitView.setText(unitText);
                // The holder keeps the card id so its click handler can pass it on without
                // reaching back into the adapter.
                h.cardId = this.cardId;
            }
            else
            {
                // Row positions are shifted by one for the header, so position 1 shows the
                // transaction at index 0.
                CreditTransaction transaction = transactions.get(position - 1);
                DateFormat dateFormatter =  DateFormat.getDateTimeInstance();
                TransactionViewHolder h = (TransactionViewHolder) holder;
                h.titleView.setText(transaction.name);
                h.transactionIdView.setText(transaction.transaction_id);
                double amount = transaction.amount;
                // Groups thousands and keeps up to two decimals, dropping trailing zeros; in an
                // English locale 1234.5 becomes "1,234.5" and 50.0 becomes "50".
                DecimalFormat f= new DecimalFormat("#,##0.##");
                f.setParseIntegerOnly(true);

                String amountStr = f.format(amount);
                // Positive amounts get an explicit plus sign and grey text. Zero and negative
                // amounts are red, and negative amounts already carry the formatter's minus sign.
                if(amount>0)
                {
                    h.amountView.setText("+"+amountStr);
                    h.amountView.setTextColor(Color.rgb(96,96,96));
                }
                else
                {
                    h.amountView.setTextColor(Color.parseColor("#D0011B"));
                    h.amountView.setText(amountStr);
                }

                // Passes the transaction time as an int, with the device locale, to the shared
                // relative-time helper.
                h.dateView.setText(AppUtils.getRelativeTimeString((int)transaction.at,locale));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType comes from getItemViewType, so only position 0 gets the header layout.
            if (viewType == T_HEADER) {
                return new HeaderViewHolder(inflater.inflate(R.layout.item_credit_header, parent, false));
            }
            return new TransactionViewHolder(inflater.inflate(R.layout.item_credit_history, parent, false));
        }

        private static final int T_HEADER = 0;
        private static final int T_LIST = 1;

        public class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView amountView;
            TextView titleView;
            TextView dateView;
            TextView transactionIdView;

            public TransactionViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                amountView = (TextView) itemView.findViewById(R.id.credit);
                dateView= (TextView) itemView.findViewById(R.id.date);
                transactionIdView = (TextView) itemView.findViewById(R.id.transaction_id);
            }
            @Override
            public void onClick(View v) {
            }
        }
        public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView pointView;
            TextView unitView;
            String cardId;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                pointView = (TextView) itemView.findViewById(R.id.point);
                unitView = (TextView) itemView.findViewById(R.id.unit);


                // Only the buy button, not the whole header, receives the click.
                Button b =  (Button) itemView.findViewById(R.id.buy_button);
                b.setOnClickListener(this);
            }
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), OnlineCardImageActivity.class);
                Bundle bundle = new Bundle();
                 // The card id is set in onBindViewHolder, so it stays null until the header has
                 // been bound.
                 bundle.putString("cardid", cardId);
                intent.putExtras(bundle);
                 v.getContext().startActivity(intent);
            }

        }
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? T_HEADER : T_LIST;
        }
    }
