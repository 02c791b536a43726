package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.ShopSuggestListener;

import com.synera.cards.yaowarat.R;

/**
 * Lists the saved search keywords of a card. A tap hands the keyword to the host.
 */
public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.SuggestViewHolder> {

    private final LayoutInflater inflater;
    private final ShopSuggestListener listener;
    private final String[] keywords;

    public SuggestAdapter(Context context, ShopSuggestListener listener, String[] keywords) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.keywords = keywords;
    }

    class SuggestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView keywordView;
        private String keyword;

        SuggestViewHolder(View itemView) {
            super(itemView);
            keywordView = itemView.findViewById(R.id.suggest_item);
            itemView.setOnClickListener(this);
        }

        void bind(String keyword) {
            this.keyword = keyword;
            keywordView.setText(keyword);
        }

        @Override
        public void onClick(View view) {
            listener.onCardSelected(keyword);
        }
    }

    @NonNull
    @Override
    public SuggestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SuggestViewHolder(inflater.inflate(R.layout.item_search_suggest, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestViewHolder holder, int position) {
        holder.bind(keywords[position]);
    }

    @Override
    public int getItemCount() {
        return keywords != null ? keywords.length : 0;
    }
}
