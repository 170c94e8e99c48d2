/*
 * Splits a message's styles array into pages of nine and builds one AbstractNineGridLayout per
 * page for a ViewPager. Each grid forwards its loadText and clearText events to the one callback
 * set by setLoadAiCallback. That callback is read when an event fires, so it may be set after
 * construction. setNeedAiText sends the same text to every page.
 */
package com.melravel.app;

import com.melravel.floatkeyboard.AbstractNineGridLayout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends PagerAdapter {
    private loadAiCallback maiCallback;
    /**
     * Filled once in the constructor; instantiateItem and destroyItem add and remove these same
     * views instead of creating new ones.
     */
    List<View> pageLayouts = new ArrayList<>();
    public PageIndicatorCallback pageIndicatorCallback;

    public interface PageIndicatorCallback {
        void onPageChanged(int currentPage, int totalPages);
    }

    /**
     * Any exception, such as a missing styles array, is printed and leaves the adapter with the
     * pages built so far, possibly none.
     */
    public MyAdapter(JSONObject message, Context context, View view) {
        try {
            List<List<Object>> pageList = new ArrayList<>();

            JSONArray stylesArray = message.getJSONArray("styles");

            int dataSize = stylesArray.length();

            // 计算总页数
            int totalPages = (int) Math.ceil((double) dataSize / 9);

            // 将数据按9个一组分页
            for (int i = 0; i < totalPages; i++) {
                int startIndex = i * 9;
                int endIndex = Math.min(startIndex + 9, stylesArray.length());
                List<Object> pageItems = ClipBoardUtil.subArray(stylesArray, startIndex, endIndex);
                pageList.add(pageItems);
            }

            // 创建九宫格页面
            for (int pageIndex = 0; pageIndex < pageList.size(); pageIndex++) {
                List pageData = pageList.get(pageIndex);

                // 创建九宫格布局
                AbstractNineGridLayout abstractNineGridLayout = new AbstractNineGridLayout(view);

                abstractNineGridLayout.setItemList(pageData);
                // Each grid also receives the full message, not only its own slice.
                abstractNineGridLayout.mdata = message;

                pageLayouts.add(abstractNineGridLayout);

                abstractNineGridLayout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback() {
                    @Override
                    public void loadText(String str) {
                        if (maiCallback != null) {
                            maiCallback.loadText(str);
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPageIndicatorCallback(PageIndicatorCallback callback) {
        this.pageIndicatorCallback = callback;
    }

    public void setLoadAiCallback(loadAiCallback callback) {
        maiCallback = callback;
    }

    @Override
    public int getCount() {
        return pageLayouts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Adds the view at index 0 and returns the view itself, which isViewFromObject compares by
        // identity.
        container.addView(pageLayouts.get(position), 0);
        return pageLayouts.get(position);
    }

    public interface loadAiCallback {
        void loadText(String str);
        void clearText();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageLayouts.get(position));
    }

    public void setNeedAiText(String text){
        // The cast holds because the constructor adds only AbstractNineGridLayout views.
        for (int i = 0; i < pageLayouts.size(); i++){
            ((AbstractNineGridLayout) pageLayouts.get(i)).setNeedAiText(text);
        }
    }
    
}
