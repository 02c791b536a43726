/*
 * Lists credit packages for purchase, each row showing an optional name, a formatted price and the
 * credits granted followed by the given suffix. onBindViewHolder stores the bound CreditsPrice in
 * its holder. The holder's click handler passes that object to the PriceClickListener given at
 * construction. Rows whose price cannot be bought are made non-clickable and their price view is
 * disabled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.yaowarat.R;

import java.util.List;

import app.cards.AppUtils;

public class CreditPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<CreditsPrice> prices;
    private LayoutInflater inflater;
    private Context context;
    private PriceClickListener listener;
    private String suffix;

    public CreditPriceAdapter(Context context, List<CreditsPrice> prices,String suffix,
                              PriceClickListener listener)
    {
        this.prices = prices;
        this.context = context;
        this.listener = listener;
        this.suffix = suffix;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updatePrices(List<CreditsPrice> prices) {
        this.prices = prices;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if(this.prices == null)
            return 0;
        return prices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Every row uses the same layout, so every holder is a PriceViewHolder.
        PriceViewHolder h = (PriceViewHolder)holder;
        CreditsPrice price = prices.get(position);
        // Kept for the click handler, which reports whichever price was last bound to this
        // recycled holder.
        h.price = price;
        // A missing or empty name hides the name view entirely instead of leaving a blank line.
        if(price.name!=null && !price.name.isEmpty()) {
            h.nameView.setVisibility(View.VISIBLE);
        }
        else
        {
            h.nameView.setVisibility(View.GONE);
        }
        h.nameView.setText(price.name);
        // Whole prices are formatted as integers
        if((price.price-Math.floor(price.price))==0 && !Double.isInfinite(price.price)) {
            // 99.0 takes this branch and is formatted as the int 99, while 99.5 goes to the float
            // branch below.
            h.priceView.setText(AppUtils.formatCurrencySafe(context, price.price.intValue(), price.currency));
        }
        else
        {
            h.priceView.setText(AppUtils.formatCurrencySafe(context, price.price.floatValue(),price.currency));
        }


        // canbuy decides, at every bind, whether the row is clickable and whether the price looks
        // enabled, so a recycled holder never keeps an old state.
        if(price.canbuy)
        {
            h.itemView.setClickable(true);
            h.priceView.setEnabled(true);
        }
        else
        {
            h.itemView.setClickable(false);
            h.priceView.setEnabled(false);
        }
        // Credit values within 0.01 of a whole number print as integers: 100.004 rounds to 100 and
        // shows "+100" plus the suffix, while 100.5 is shown through the decimal formatter.
        int int_credit = (int)Math.round(price.credit_value);
        if(Math.abs(price.credit_value-int_credit)<0.01)
            h.creditView.setText("+" + AppUtils.formatNumber(context,int_credit) + " " + suffix);
        else
            h.creditView.setText("+" + AppUtils.formatDouble(context,price.credit_value) + " " + suffix);

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        PriceViewHolder ph = new PriceViewHolder(inflater.inflate(R.layout.item_credit_price, parent, false));
        // When the listener is null, the holder is left without one and its clicks do nothing.
        if(listener!=null)
        {
            ph.listener = listener;
        }
        return ph;
    }

    public class PriceViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        TextView creditView;
        TextView priceView;
        TextView nameView;
        View itemView;
        public PriceClickListener listener;
        public CreditsPrice price;
        public PriceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            creditView = (TextView) itemView.findViewById(R.id.Credit);
            priceView = (TextView) itemView.findViewById(R.id.Price);
            this.itemView = itemView;
            // The price text and the whole row both route clicks to the same handler.
            priceView.setOnClickListener(this);
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener!=null)
            {
                listener.onPriceClick(price);
            }
        }
    }

    public interface PriceClickListener
    {
        public void onPriceClick(CreditsPrice price);
    }
}
