/*
 * Feeds a RecyclerView with branch rows, shown either as one unfiltered list or as one list per
 * category, and setCategory switches between them. addBranches appends each page to the list for
 * its category, and a null category means the unfiltered list. When the last row of the visible
 * list is bound, the adapter asks the load-more listener, cast to BranchListFragment, for the next
 * page, unless setEndReached has marked that list finished. Each row shows the branch name, its
 * address, an optional phone line and the card's icon, and clicks go to the listener set through
 * setOnItemClickListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.feed.BranchListFragment;

import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BranchAdapter extends RecyclerView.Adapter implements MyRecyclerView.CardItemClickHost{

    /**
     * An empty marker type: the adapter only checks it for null and casts it to BranchListFragment
     * to request pages, so the object passed in must be that fragment.
     */
    public static interface OnLoadMoreListener{

    }

    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    /**
     * Finished flag for the unfiltered list only; category lists keep their own flags in
     * endReachedByCategory.
     */
    private boolean endReached = false;
    private HashMap<String, ArrayList<Branch>> branchesByCategory;
    private HashMap<String, Boolean> endReachedByCategory;

    /**
     * Null means the unfiltered branches list is shown; any other value selects a list in
     * branchesByCategory.
     */
    private String selectedCategory = null;
    private String cardCode;

    ArrayList<Branch> branches;
    OnLoadMoreListener loadMoreListener;

    public  Context context;
    private AdapterView.OnItemClickListener itemClickListener;

    public BranchAdapter(Context context, String cardCode, ArrayList<Branch> branches, OnLoadMoreListener loadMore) {
        super();
        this.branchesByCategory = new HashMap<>();
        this.endReachedByCategory = new HashMap<>();
        this.context = context;
        this.loadMoreListener = loadMore;
        this.cardCode = cardCode;
        this.inflater = LayoutInflater.from(this.context);
        this.branches = branches;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // A category that has been selected but has no page stored yet counts as 0 rows, which
        // keeps the list empty until addBranches fills it.
        if(selectedCategory==null){
            return branches.size();
        }else{
            if(branchesByCategory.containsKey(selectedCategory))
                return branchesByCategory.get(selectedCategory).size();
            else
                return 0;
        }

    }

    /**
     * Uses the same list choice as getItemCount; a selected category with no stored list has no
     * entry in the map, so the chained get fails for it.
     */
    public Object getItem(int position) {
        if (selectedCategory == null) {
            return branches.get(position);
        }else{
            if(branchesByCategory != null){
                return branchesByCategory.get(selectedCategory).get(position);
            }else{
                return null;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BranchViewHolder myHolder = (BranchViewHolder) holder;
        if(selectedCategory==null){
            bindBranch(myHolder,branches.get(position),position);
        }else{
            bindBranch(myHolder,branchesByCategory.get(selectedCategory).get(position),position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_branch,parent,false);
        return new BranchViewHolder(view);
    }

    /**
     * With a null category the page goes to the unfiltered list; otherwise it is appended to that
     * category's list, or the page list itself becomes that category's list when the category is
     * new.
     */
    public void addBranches(ArrayList<Branch> newBranches, String category) {
        if(category == null){
            branches.addAll(newBranches);
        }else{
            if(branchesByCategory.containsKey(category)){
                branchesByCategory.get(category).addAll(newBranches);
            }else{
                branchesByCategory.put(category,newBranches);
            }
        }

        // Refreshes in every case except one: both categories are set and differ. For example,
        // with "A" selected, a page for "B" is stored but not redrawn, and it appears once
        // setCategory("B") refreshes.
        if(category == null && selectedCategory == null){
            notifyDataSetChanged();
        }else if(category != null && selectedCategory ==null ){
            notifyDataSetChanged();
        }else if(category == null && selectedCategory != null){
            notifyDataSetChanged();
        }else if(selectedCategory.contentEquals(category)){
            notifyDataSetChanged();
        }

    }

    /**
     * Keeps the row views, the click listener and the row position, all filled in by bindBranch,
     * so a click reports the position of the row as it was last bound.
     */
    public class BranchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView nameView;
        public ImageView iconView;
        public TextView detailView;
        public TextView telView;
        AdapterView.OnItemClickListener clickListener;
        int position;

        public BranchViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.item_name);
            iconView = (ImageView) view.findViewById(R.id.item_icon);
            detailView = (TextView) view.findViewById(R.id.item_detail);
            telView = (TextView) view.findViewById(R.id.item_tel);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(clickListener!=null){
                // No AdapterView exists in a RecyclerView, so the parent argument is null and the
                // row position is passed as both position and id.
                clickListener.onItemClick(null,view,position,position);
            }
        }
    }

    public void bindBranch(BranchViewHolder myHolder, Branch branch, int position) {
        myHolder.position = position;
        if(itemClickListener!=null)
            myHolder.clickListener = itemClickListener;
        // Infinite scroll: binding the final row requests the next page at offset position+1. For
        // example, with 20 rows, binding position 19 calls loadBranches(20, category). The request
        // repeats each time that row is bound until setEndReached marks the list finished.
        if(selectedCategory==null){
            if(position==branches.size()-1){
                if(loadMoreListener!=null&&!endReached){
                    ((BranchListFragment)loadMoreListener).loadBranches(position+1,null);
                }
            }
        }else{
            if(position==branchesByCategory.get(selectedCategory).size()-1){
                // The flag for the category is read unboxed; setCategory stores false the first
                // time a category is selected, so a selected category has a flag before this runs.
                if(loadMoreListener!=null&&!endReachedByCategory.get(selectedCategory)){
                    ((BranchListFragment)loadMoreListener).loadBranches(position+1,selectedCategory);
                }
            }
        }
        myHolder.nameView.setText(branch.name);
        myHolder.detailView.setText(branch.address);
        // A null or empty phone number removes the phone line with GONE, so it takes no space;
        // VISIBLE is set again because holders are reused.
        if(branch.tel!=null&&!(branch.tel.isEmpty())){
            myHolder.telView.setVisibility(View.VISIBLE);
            myHolder.telView.setText("\uD83D\uDCDE "+branch.tel);
        }else{
            myHolder.telView.setVisibility(View.GONE);
        }
        // The icon URL depends only on cardCode, so each row loads the same card icon, with a
        // drawable resource shown as the placeholder.
        imageLoader.loadWithDrawable(ApiConfig.baseUrl
                        + "/client/getcardimg/" + cardCode + "/icon", myHolder.iconView,
                ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.app_comment_active, null), 0, 0);
    }

    /**
     * A null category sets the flag for the unfiltered list; any other value sets or replaces that
     * category's flag.
     */
    public void setEndReached(boolean endReached, String category) {
        if(category==null){
            this.endReached = endReached;
        }else{
            this.endReachedByCategory.put(category,endReached);
        }
    }

    /**
     * For a category seen for the first time, page 0 is requested and its flag starts at false.
     * Rows are refreshed at once in that path, and addBranches refreshes them again once rows for
     * the selected category arrive.
     */
    public void setCategory(String category) {
        this.selectedCategory=category;
        if(category==null){
            notifyDataSetChanged();
        }else{
            if(!branchesByCategory.containsKey(category)){
                if(loadMoreListener!=null) ((BranchListFragment) loadMoreListener).loadBranches(0,category);
                endReachedByCategory.put(category,false);
                notifyDataSetChanged();
            }else{
                notifyDataSetChanged();
            }
        }
    }

}
