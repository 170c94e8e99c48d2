/*
 * Splits a JSON array into pages of nine items and builds one HuaShuAbstractNineGridLayout per
 * page for a ViewPager. Every page gets the same mData object and a callback that forwards
 * streamed text and clear requests to this adapter's own callback. All pages are created eagerly
 * in the constructor and kept in mListView. instantiateItem and destroyItem only attach and detach
 * those cached views. A null array leaves zero pages.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuashuAdapter extends PagerAdapter  {
    List<View> mListView = new ArrayList<>();

    private loadAiCallback maiCallback;
    public void setLoadAiCallback(loadAiCallback maiCallback) {
        this.maiCallback = maiCallback;
    }

    public interface loadAiCallback {
        void loadText(String t);
        void clearText();
    }



    /**
     * The forwarding callbacks read maiCallback when they fire, so setLoadAiCallback can be called
     * after construction and still takes effect.
     */
    public HuashuAdapter(JSONArray data, JSONObject mData, Context context,View view){
        if (data == null) {
            return;
        }
        // 1. 按照每页的条件将数据拆分成多个子List
        List<List<JSONObject>> pageDataList = new ArrayList<>();
        int pageSize = 9; // 每页的数据数量
        // For example, 20 items give ceil(20 / 9) = 3 pages holding 9, 9 and 2 items. An empty
        // array gives 0 pages.
        int totalPages = (int) Math.ceil((double) data.length() / pageSize);
        for (int i = 0; i < totalPages; i++) {
            int startIndex = i * pageSize;
            int endIndex = Math.min(startIndex + pageSize, data.length());
            List<JSONObject> pageData = new ArrayList<>();
            // If the copy fails, the page keeps its empty list and is still added, so the page
            // count does not change.
            try{
                pageData = subList(data, startIndex, endIndex);
            }catch (Exception e){
            }
            pageDataList.add(pageData);
        }
        // 2. 为每个子List创建一个九宫格页面，作为ViewPager的页
        for (int i = 0; i < pageDataList.size(); i++) {
            List<JSONObject> pageData = pageDataList.get(i);
            HuaShuAbstractNineGridLayout pageView = new HuaShuAbstractNineGridLayout(view);
            pageView.setItemList(pageData);
            pageView.mdata = mData;
            mListView.add(pageView);
            pageView.setLoadAiCallback(new HuaShuAbstractNineGridLayout.loadAiCallback() {
                @Override
                public void loadText(String t) {
                    if (maiCallback != null) {
                        maiCallback.loadText(t);
                    }
                }

                @Override
                public void clearText() {
                    if (maiCallback != null) {
                        maiCallback.clearText();
                    }
                }
            });
        }


    }
    /**
     * Copies the array's elements in [fromIndex, toIndex) into an untyped List, which the caller
     * treats as JSONObjects.
     */
    public static List subList ( JSONArray jsonArray, int fromIndex, int toIndex) throws JSONException {
        List<Object> list = new ArrayList<>();

        // An empty range such as fromIndex == toIndex passes and returns an empty list.
        if (fromIndex < 0 || toIndex > jsonArray.length() || fromIndex > toIndex)
        {
            throw new IndexOutOfBoundsException("Invalid indices for subList");
        }

        for (int i = fromIndex; i < toIndex; i++)
        {
            Object obj = jsonArray.get(i);
            list.add(obj);
        }

        return list;
    }
    @Override
    public int getCount() {
        return mListView.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page view serves as its own key object, as instantiateItem returns it.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //注意:新版ViewPager的instantiateItem函数返回的是Object类（Object instantiateItem (ViewGroup container, int position)），返回值可以是页卡视图本身也可以是布局视图。
        container.addView(mListView.get(position), 0);
        return mListView.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaching does not drop the view from mListView, so the same instance is re-added when
        // the page comes back.
        container.removeView(mListView.get(position));
    }
}
