/*
 * Supplies full-screen image pages to a ViewPager, each page an ImageFullFragment set up through a
 * Bundle of arguments. With no image URL there is one page per cursor row, and each page gets that
 * row's "_id". With a URL there is a single page that carries the URL. The card id is passed to
 * every page.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.feed.ImageFullFragment;

public class CardPagerAdapter3 extends FragmentPagerAdapter {

    /**
     * Read only when imageUrl is null, so it may be null when a URL is given.
     */
    Cursor cursor;
    String imageUrl = null;
    String cardId = null;

    public CardPagerAdapter3(FragmentManager fm,
                             Context context,
                             Cursor cursor,
                             String imageUrl,
                             String cardId) {
        super(fm);
        this.imageUrl = imageUrl;
        context.getContentResolver();


        this.cardId = cardId;
        this.cursor = cursor;
    }

    // A single page when an image URL is given, otherwise one page per cursor row
    @Override
    public int getCount() {
        int count = 0;
        if(imageUrl==null)
            count = cursor.getCount();
        else
            count = 1;
        return count;
    }


    @Override
    public Fragment getItem(int position)
    {
        ImageFullFragment fragment = null;



        if(imageUrl==null) {
            // Moves the shared cursor so the reads below come from this page's row; position 2
            // reads the third row's "_id".
            cursor.moveToPosition(position);


            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            fragment = new ImageFullFragment();
            Bundle args = new Bundle();
            args.putInt("positon", id);
            args.putString("card_id", cardId);
            fragment.setArguments(args);
            fragment.position = id;
        }
        else
        {
            fragment = new ImageFullFragment();
            Bundle args = new Bundle();
            args.putString("image_url", imageUrl);
            args.putString("card_id", cardId);
            fragment.setArguments(args);
        }
        return fragment;

    }
}
