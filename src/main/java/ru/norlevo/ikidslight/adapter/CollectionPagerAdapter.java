/*
 * Gives a view pager a list of ObjectFragment pages and draws a row of dot images, one per page,
 * into a LinearLayout page counter. The constructor stores the pages and draws the counter with
 * the first page marked as current. setNumPages redraws the counter and sets the count that
 * getCount reports, so calling it again is how the count and the dots follow changes to the list.
 * getItemPosition gives a fragment's index in the list, so after a data change the pager keeps
 * pages that are still listed and drops the rest.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.view.ObjectFragment;

public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    private List<ObjectFragment> pages = null;
    private int numPages;
    private LinearLayout PagesCounter;
    Context mContext;

    public CollectionPagerAdapter(Context context, FragmentManager fm,
                                  List<ObjectFragment> pgs, LinearLayout pages_counter) {
        super(fm);
        mContext = context;
        PagesCounter = pages_counter;
        pages = pgs;
        if (pages != null) {
            setNumPages(pages.size(), 0);
        }
    }

    public void setNumPages(int value, int current_page) {
        this.numPages = value;
        // The old dots are cleared first, so that repeated calls do not stack new dots after the
        // old ones.
        PagesCounter.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // Even with zero pages one dot is drawn; with value 0 and current_page 0 that dot shows
        // the current-page image.
        int iterate = value > 0 ? value : 1;
        for (int i = 0; i < iterate; i++) {
            ImageView iv = new ImageView(mContext);
            iv.setLayoutParams(lp);
            if (i == current_page) {
                iv.setImageBitmap(BaseActivity.mCurrentPageImage);
            } else {
                iv.setImageBitmap(BaseActivity.mNotCurrentPageImage);
            }
            PagesCounter.addView(iv);
        }
    }

    public int getNumPages() {
        return this.numPages;
    }

    @Override
    public Fragment getItem(int i) {
        return pages == null ? null : pages.get(i);
    }

    @Override
    public int getCount() {
        // The count comes from numPages and not from the list size, so the pager only sees a
        // change to the page count after setNumPages.
        return pages == null ? 0 : numPages;
    }

    @Override
    public int getItemPosition(Object object) {
        if (pages == null) return POSITION_NONE;
        int position = pages.indexOf((ObjectFragment) object);
        if (position < 0) {
            return POSITION_NONE;
        } else {
            return position;
        }
    }
}
