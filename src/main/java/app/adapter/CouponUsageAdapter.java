/*
 * Lists coupon usage records, one row per entry, and fills each row according to its status code.
 * Status "U" shows the coupon code and the time it was used. Statuses "A" and "E" hide the code
 * and show an available or expired label with the range from received to expired.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

import java.util.List;
import java.util.Locale;

public class CouponUsageAdapter extends RecyclerView.Adapter {
    private List<CouponActivity.CouponUsage> coupons;
    private LayoutInflater inflater;
    private Locale locale;
    private Context context;

    public CouponUsageAdapter(Context context, List<CouponActivity.CouponUsage> coupons) {
        this.coupons = coupons;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The locale is read once, at construction, and used to format the used times.
        locale = context.getResources().getConfiguration().locale;
    }

    public class CouponUsageHolder extends RecyclerView.ViewHolder {

        public TextView dateView, labelView, codeView;

        public CouponUsageHolder(@NonNull View itemView) {
            super(itemView);
            codeView = itemView.findViewById(R.id.usage_date_code);
            labelView = itemView.findViewById(R.id.usage_date_label);
            dateView = itemView.findViewById(R.id.usage_date);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_usage, parent, false);
        return new CouponUsageHolder(view);
    }

    @Override
    public int getItemCount() {
        // The list must not be null, because its size is read directly.
        return coupons.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CouponUsageHolder cuh = (CouponUsageHolder)holder;
        CouponActivity.CouponUsage usage = coupons.get(position);
        // status must not be null, since contentEquals is called on it.
        if(usage.status.contentEquals("U")) {
            cuh.codeView.setText(usage.code);
            cuh.codeView.setVisibility(View.VISIBLE);
            cuh.dateView.setText(AppUtils.formatDateTime(usage.used, locale));
        } else if(usage.status.contentEquals("A")) {
            cuh.labelView.setText(R.string.coupon_available);
            cuh.dateView.setText(AppUtils.formatDateRange(context, usage.received, usage.expired));
            cuh.codeView.setVisibility(View.GONE);
        } else if(usage.status.contentEquals("E")) {
            cuh.labelView.setText(R.string.coupon_expire_label);
            cuh.dateView.setText(AppUtils.formatDateRange(context, usage.received, usage.expired));
            cuh.codeView.setVisibility(View.GONE);
        }
    }
}
