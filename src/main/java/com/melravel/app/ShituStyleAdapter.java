/*
 * Feeds a ViewPager with styles from the "styles" array of the given JSON, nine per page, each
 * page a ShituStyleLayout built once in the constructor. Each layout's AI callbacks are forwarded
 * to this adapter's own loadAiCallback. setNeedParam passes the same regions, md5, message
 * adapter and RecyclerView to every page, so it only reaches pages that already exist after
 * construction.
 */
package com.melravel.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShituStyleAdapter extends PagerAdapter {
    private List<ShituStyleLayout> pageLayouts = new ArrayList<ShituStyleLayout>();
    public PageIndicatorCallback pageIndicatorCallback;

    public ShituStyleAdapter(JSONObject config, View new_view){
        List<List> pages = new ArrayList<>();
        JSONArray styles = config.getJSONArray("styles");
        int pageSize = 9;
        // 分页数据
        int totalPages = (int) Math.ceil((double) styles.size() / pageSize);
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * pageSize;
            int toIndex = Math.min(fromIndex + pageSize, styles.size());
            List page = styles.subList(fromIndex, toIndex);
            pages.add(page);
        }

        // 为每一页创建布局
        for (int i = 0; i < pages.size(); i++) {
            List styleList = pages.get(i);

            // 渲染数据到layout
            ShituStyleLayout layout = new ShituStyleLayout(new_view);
            layout.setItemList(styleList);
            // Every page holds the same full JSON object, not just its own slice.
            layout.mdata = config;
            pageLayouts.add(layout); // 获取 layout 并添加到列表中

            // The adapter's callback is checked at call time, so setLoadAiCallback may be called
            // after the pages are built; until then events are dropped.
            layout.setLoadAiCallback(new ShituStyleLayout.loadAiCallback() {
                @Override
                public void loadText(ShituMessage shituMessage) {
                    if(ShituStyleAdapter.this.maiCallback != null){
                        ShituStyleAdapter.this.maiCallback.loadText(shituMessage);
                    }
                }

                @Override
                public void clearText() {
                    if(ShituStyleAdapter.this.maiCallback != null){
                        ShituStyleAdapter.this.maiCallback.clearText();
                    }
                }
            });
        }
    }

    public List<ShituStyleLayout> getPageLayouts(){
        return this.pageLayouts;
    }

    public void setPageIndicatorCallback(PageIndicatorCallback new_pageIndicatorCallback) {
        pageIndicatorCallback = new_pageIndicatorCallback;
    }

    private loadAiCallback maiCallback;
    public void setLoadAiCallback(loadAiCallback new_maiCallback) {
        maiCallback = new_maiCallback;
    }

    public void setNeedParam(String regions_str, String md5, ShituMessageAdapter messageAdapter, RecyclerView messageRecyclerView){
        for (int i = 0; i < pageLayouts.size(); i++) {
            ShituStyleLayout layout = pageLayouts.get(i);
            layout.setNeedParam(regions_str,md5);
            layout.setShituMessageAdapter(messageAdapter);
            layout.setMessageRecyclerView(messageRecyclerView);
        }
    }

    @Override
    public int getCount() {
        return pageLayouts.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Pages are prebuilt views, so the view itself is returned as the key and isViewFromObject
        // compares by identity.
        container.addView(pageLayouts.get(position), 0);

        return pageLayouts.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // The page is only detached; it stays in pageLayouts and is re-added when the pager asks for
        // that position again.
        container.removeView(pageLayouts.get(position));
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public interface PageIndicatorCallback {
        void onPageChanged(int currentPage, int totalPages);
    }

    public interface loadAiCallback {
        void clearText();
        void loadText(ShituMessage shituMessage);
    }
}
