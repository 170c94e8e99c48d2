/*
 * Splits a data object's "styles" array into page lists and shows one page per RecyclerView cell,
 * each bound to an AbstractNineGridLayout. Every cell's layout gets the same data object and the
 * current prompt. Its text callbacks are forwarded to the loadAiCallback registered on this
 * adapter.
 */
package com.melravel.floatkeyboard;

import com.melravel.app.ClipBoardUtil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {
    private List<List> items;
    private JSONObject mdata;
    private loadAiCallback maiCallback;
    private GridViewHolder lastCreatedHolder;
    private String mprompt;
    public static class GridViewHolder extends RecyclerView.ViewHolder {
        AbstractNineGridLayout layout;

        public GridViewHolder(View itemView, JSONObject data) {
            super(itemView);
            layout = itemView.findViewById(R.id.base_view);
            layout.mdata = data;
        }
    }
    /**
     * The forwarding callbacks read maiCallback only when they fire, so a later registration still
     * takes effect, and events are dropped while it is null.
     */
    public void setLoadAiCallback(loadAiCallback mCallback) {
        maiCallback = mCallback;
    }

    public interface loadAiCallback {
        public void loadText(String content);
        public void clearText();

    }
    public GridAdapter(JSONObject data) {
        mdata = data;
        // 每页最多 9 个样式
        List<List> pages = new ArrayList();
        JSONArray arr = data.optJSONArray("styles");
        int length = arr.length();
        // Page split examples: 5 styles give one page [0,5); 12 give [0,9) and [9,12); 30 give
        // [0,9), [9,18) and [18,30), so the third page takes every remaining style. An empty array
        // gives one empty page.
        if (length > 9) {
            pages.add(ClipBoardUtil.subArray(arr,0, 9));
            if (length > 18) {
                pages.add(ClipBoardUtil.subArray(arr,9, 18));
                pages.add(ClipBoardUtil.subArray(arr,18, length));
            }else {
                pages.add(ClipBoardUtil.subArray(arr,9, length));
            }
        } else {
            pages.add(ClipBoardUtil.subArray(arr,0, length));
        }
        this.items = pages;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.grid_item, parent, false);
        // lastCreatedHolder keeps only the most recently created holder. Every holder gets the prompt on its
        // bind, which setNeedAiText asks for.
        lastCreatedHolder = new GridViewHolder(view, mdata);
        lastCreatedHolder.layout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback() {
            @Override
            public void loadText(String content) {
                if (maiCallback != null){
                    maiCallback.loadText(content);
                }
            }

            @Override
            public void clearText() {
                if (maiCallback != null){
                    maiCallback.clearText();
                }
            }
        });
        return lastCreatedHolder;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        // position is a page index into items, which holds one to three pages.
        List subList = items.get(position);
        holder.layout.setItemList(subList);
        holder.layout.setNeedAiText(mprompt);

    }

    @Override
    public int getItemCount() {
        // Between 1 and 3, fixed when the adapter is built.
        return items.size();
    }
    public void setNeedAiText( String str) {
        mprompt = str;
        // Rebinds every holder that exists, which applies the prompt; before the first holder
        // there is nothing to rebind and the first bind applies it.
        notifyDataSetChanged();
    }
}
