/*
 * Lists rewards in a ListView, either all of them or, once setFiltered(true) is called, only those
 * the member's points can cover, worked out once in the constructor. Each row shows the cost or a
 * free label, the name, an optional remark, the image and a redeem button. Whether the button
 * shows and is enabled, and what date text appears, come from the reward's start and expire dates
 * compared with the current UTC day. A click on redeem passes the row's reward and its current
 * image to the listener, which must be a RewardActivity.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.cards.AppUtils;
import app.cards.ImageLoader;
import app.config.ApiConfig;

import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RewardAdapter extends BaseAdapter {

    /**
     * The full list from the caller; availableRewards holds a subset of the same objects.
     */
    private ArrayList<Rewards> rewards;
    private ArrayList<Rewards> availableRewards;
    private Context context;
    private OnRedeemListener redeemListener;
    private ImageLoader imageLoader;
    private boolean canRedeem;
    private boolean filtered = false;

    public interface OnRedeemListener{
    }

    /**
     * Switches the list that getCount, getItem and getView read, then redraws every row.
     */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
        this.notifyDataSetChanged();
    }

    public RewardAdapter(Context context, ArrayList<Rewards> rewards,
                         OnRedeemListener redeemListener,boolean canRedeem,boolean odd,int point) {
        super();
        this.context = context;
        this.rewards = rewards;
        this.redeemListener = redeemListener;
        imageLoader = ImageLoader.getInstance(context);
        this.canRedeem = canRedeem;
        this.availableRewards = new ArrayList<>();

        Long dateHoursToSecond = (new Date().getTime()/1000);
        long dateDaysToSecond = dateHoursToSecond - dateHoursToSecond%86400;
        // use_point is negated before the comparison, so a cost stored as -50 gives 50 and is kept
        // when point is 100 or more; a reward with use_point 0 is always kept.
        for(Rewards reward:rewards){
                if(reward.use_point*-1 <= point)
                    this.availableRewards.add(reward);
        }
    }

    @Override
    public int getCount() {
        // Both methods read the list picked by the filtered flag, so positions always refer to the
        // list currently on screen.
        if(filtered)
            return availableRewards!=null?availableRewards.size():0;
        else
            return rewards != null ? rewards.size():0;
    }

    @Override
    public Object getItem(int position) {
        if(filtered)
            return availableRewards!=null?availableRewards.get(position):null;
        else
            return rewards != null ? rewards.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RewardViewHolder holder;
        // The holder and its click listener are created once per inflated view, and recycled views
        // reuse them through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_reward, parent, false);
            holder = new RewardViewHolder(convertView, redeemListener);
            convertView.setTag(holder);
        } else {
            holder = (RewardViewHolder) convertView.getTag();
        }

        Rewards reward;
        if (filtered)
             reward = availableRewards.get(position);
        else
             reward = rewards.get(position);

        boolean isFree = false;
        // A display_amount that parses to a value within 0.001 of zero shows the free label. A
        // null or non-numeric value is caught and logged, and the cost text is shown instead.
        try {
            if (Math.abs(Double.valueOf(reward.display_amount)) < 0.001) {
                isFree = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFree) {
            holder.pointView.setText(R.string.Free_Currency);
        } else {
            holder.pointView.setText( reward.display_amount + context.getString(R.string.points));
        }
        holder.nameView.setText(reward.name);
        holder.remarkView.setText(reward.remark);

        if(reward.remark==null||reward.remark.isEmpty()){
            holder.remarkView.setVisibility(View.GONE);
        }else{
            holder.remarkView.setVisibility(View.VISIBLE);
        }

        // Stores the reward on the holder so the redeem click acts on the reward this recycled
        // view currently shows.
        holder.reward = reward;
        
        Long dateHoursToSecond = (new Date().getTime()/1000);
        // Rounds the current Unix time down to midnight UTC, so 90000 seconds becomes 86400. Dates
        // are compared in whole UTC days and are assumed to be stored in seconds.
        Long dateDaysToSecond = dateHoursToSecond - dateHoursToSecond%86400;

        // A start or expire date of zero or less means no limit on that side. The branches run in
        // order, so each test assumes the earlier ones failed. With no dates set, the button is
        // shown and enabled and no date text appears.
        if(reward.start_date <= 0 && reward.expire_date <= 0){
            holder.redeemButton.setEnabled(true);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.GONE);
        }else if(reward.start_date <= 0 && dateDaysToSecond < reward.expire_date){
            holder.redeemButton.setEnabled(true);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.VISIBLE);
            holder.expireView.setText(context.getString(R.string.card_reward_label_expire)+" "+
                    AppUtils.formatDateWithPattern("d MMM yy",
                            (int) reward.expire_date, Locale.getDefault()));
        }else if(dateDaysToSecond < reward.start_date && reward.expire_date <= 0){
            holder.redeemButton.setEnabled(false);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.VISIBLE);
            holder.expireView.setText(context.getString(R.string.card_reward_label_available_since)
                    + " " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.start_date, Locale.getDefault()));
        }else if(dateDaysToSecond >= reward.start_date && reward.expire_date <= 0){
            holder.redeemButton.setEnabled(true);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.VISIBLE);
            holder.expireView.setText(context.getString(R.string.card_reward_label_available_since)
                    + " " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.start_date, Locale.getDefault()));
        }else if(dateDaysToSecond >= reward.start_date && dateDaysToSecond < reward.expire_date){
            holder.redeemButton.setEnabled(true);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.VISIBLE);
            holder.expireView.setText(context.getString(R.string.card_reward_label_available)
                    + " " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.start_date, Locale.getDefault())
                    + " - " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.expire_date, Locale.getDefault()));
        }else if(dateDaysToSecond < reward.start_date){
            holder.redeemButton.setEnabled(false);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.VISIBLE);
            holder.expireView.setText(context.getString(R.string.card_reward_label_available)
                    + " " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.start_date, Locale.getDefault())
                    + " - " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.expire_date, Locale.getDefault()));
        }else if(dateDaysToSecond == reward.start_date && dateDaysToSecond == reward.expire_date){
            holder.redeemButton.setEnabled(true);
            holder.redeemButton.setVisibility(View.VISIBLE);
            holder.expireView.setVisibility(View.VISIBLE);
            holder.expireView.setText(context.getString(R.string.card_reward_label_available)
                    + " " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.start_date, Locale.getDefault())
                    + " - " + AppUtils.formatDateWithPattern("d MMM yy",
                    (int) reward.expire_date, Locale.getDefault()));
        }else{
            holder.expireView.setText("");
            holder.redeemButton.setVisibility(View.GONE);
            holder.expireView.setVisibility(View.GONE);
        }

        // Applied after the date rules, so a false canRedeem hides the button on every row
        // whatever the dates give.
        if(!canRedeem){
            holder.redeemButton.setVisibility(View.GONE);
        }

        // The animated placeholder is started before loading, so it runs until the image replaces
        // it.
        AnimationDrawable frameDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_reward_waiting,null);
        frameDrawable.start();
        imageLoader.loadWithDrawable(ApiConfig.baseUrl + reward.image_path,holder.imageView,frameDrawable,0,0);
        return convertView;
    }

    class RewardViewHolder implements View.OnClickListener {
        public TextView pointView;
        public TextView nameView;
        public TextView remarkView;
        public TextView expireView;
        public ImageView imageView;
        public Button redeemButton;

        public OnRedeemListener redeemListener;
        public Rewards reward;

        public RewardViewHolder(View view, OnRedeemListener redeemListener) {
            pointView = (TextView) view.findViewById(R.id.point);
            nameView = (TextView) view.findViewById(R.id.name);
            remarkView = (TextView) view.findViewById(R.id.remark);
            expireView = (TextView) view.findViewById(R.id.expire);
            redeemButton = (Button) view.findViewById(R.id.redeem);
            imageView = (ImageView) view.findViewById(R.id.icon);
            this.redeemListener = redeemListener;
            redeemButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)  {
            ((RewardActivity)redeemListener).confirmRedeem(reward,imageView.getDrawable());
        }
    }
}
