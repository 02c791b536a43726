/*
 * Shows a card's point history as rows with entry name, signed amount, transaction id and a date
 * relative to now. The adapter reads each BalanceEntry at bind time, parses its amount text as an
 * integer to decide the sign prefix and formats the date with the device locale captured in the
 * constructor. Rows alternate between two faint background tints by position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.AppUtils;
import balance.BalanceEntry;

import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PointHistoryAdapter extends RecyclerView.Adapter implements MyRecyclerView.CardItemClickHost {
    LayoutInflater inflater;
    List<BalanceEntry> items;
    /**
     * Device locale read once at construction and used for every relative date, so a later locale
     * change shows only after a new adapter is built.
     */
    Locale locale;

    public static class PointHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView amountView;
        TextView dateView;
        /**
         * Kept as its own field so binding can set the row background directly.
         */
        View itemView;
        TextView nameView;
        TextView usageIdView;

        public PointHistoryViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.point_history_name);
            this.amountView = (TextView) itemView.findViewById(R.id.point_history_amount_positive);
            this.usageIdView = (TextView) itemView.findViewById(R.id.point_usage_id);
            this.dateView = (TextView) itemView.findViewById(R.id.point_histoyr_at);
            this.itemView = itemView;
        }
    }

    public PointHistoryAdapter(Context context, List<BalanceEntry> list) {
        this.items = list;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        ResourcesCompat.getColor(context.getResources(), R.color.main_tool_text_color, null);
        this.locale = AppUtils.getDeviceLocale(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change if entries are inserted or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        PointHistoryViewHolder holder = (PointHistoryViewHolder) vh;
        DateFormat.getDateTimeInstance();
        holder.nameView.setText(this.items.get(position).name);
        // The amount is stored as text; a value that is not a whole number throws
        // NumberFormatException here.
        int amount = Integer.valueOf(this.items.get(position).amount).intValue();
        if (amount > 0) {
            // Only positive amounts get a plus sign; zero prints as "0" and negatives already
            // carry their minus from NumberFormat, e.g. 1500 becomes "+1,500" in a locale that
            // groups with commas.
            holder.amountView.setText("+" + NumberFormat.getInstance().format(amount));
            holder.amountView.setTextColor(Color.rgb(96, 96, 96));
        } else {
            holder.amountView.setTextColor(Color.rgb(96, 96, 96));
            holder.amountView.setText(NumberFormat.getInstance().format(amount));
        }
        // alternate row shading
        if (position % 2 == 0) {
            // Even positions get a faint light tint and odd positions a faint dark one, both at
            // alpha 10 out of 255.
            holder.itemView.setBackgroundColor(Color.argb(10, 255, 255, 255));
        } else {
            holder.itemView.setBackgroundColor(Color.argb(10, 20, 20, 20));
        }
        holder.usageIdView.setText(this.items.get(position).transactionId);
        holder.dateView.setText(AppUtils.getRelativeTimeString(this.items.get(position).at, this.locale));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PointHistoryViewHolder(this.inflater.inflate(R.layout.item_point_history, parent, false));
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    }
}
