/*
 * RecyclerView adapter over a fastjson array of objects with "title" and "emoji" strings; each
 * cell reports taps to the listener by adapter position. FloatKeyboard.index and
 * FloatKeyboard.Loading are static fields read only at bind time, so cells redraw after changes to
 * them only once the adapter is notified.
 */
package com.melravel.floatkeyboard;

import com.melravel.app.FloatKeyboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Grid of JSONArray items. The item at FloatKeyboard.index is highlighted. While FloatKeyboard.Loading is true, that
 * item shows a spinning icon and its title without the emoji.
 */
public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {
    /**
     * Held by reference and read at each count and bind, so changes to the array appear only after
     * a notify call.
     */
    private JSONArray mData;
    private OnItemClickListener mListener;
    private Context context;

    // RecyclerView 中每个 item 对应的 ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        private LinearLayout grid_item;
        private ImageView gif;
        public ViewHolder(View itemView) {
            super(itemView);
            grid_item = itemView.findViewById(R.id.grid_item);
            mTextView = itemView.findViewById(R.id.grid_item_label);
            gif = itemView.findViewById(R.id.gif);
            // 设置 item 的点击事件
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cell dims for 100 ms as tap feedback. Handler() binds to the looper of
                    // the thread running onClick, which is the main thread for view clicks.
                    view.setAlpha(0.5f); // 将 item 的透明度设置为 0.5，看起来更加淡化

                    // 延迟一定时间后恢复原样
                     new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setAlpha(1.0f); // 恢复 item 的透明度为 1.0，恢复到正常状态
                        }
                    }, 100);
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                    // pending, and that value is passed to the listener unchanged.
                    int position = getAdapterPosition();
                    mListener.onItemClick(position);
                }
            });

        }
    }

    // 点击事件的接口
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // 构造函数，传入数据和点击事件的监听器
    public CustomAdapter(Context context, JSONArray data, OnItemClickListener listener) {
        mData = data;
        this.context = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建一个 item 的视图，并返回对应的 ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 绑定 item 的数据
        try{
            JSONObject item = mData.getJSONObject(position);

            // Both branches set the color and background, because holders are recycled and would
            // otherwise keep the previous cell's look.
            if(FloatKeyboard.index !=position){
                holder.mTextView.setTextColor(Color.parseColor("#2E2E2E"));
                holder.grid_item.setBackgroundResource(R.drawable.grid_item_bg);
            }else{
                holder.mTextView.setTextColor(Color.parseColor("#ff7d88"));
                holder.grid_item.setBackgroundResource(R.drawable.grid_item_bg2);
                // The early return skips the lines below, which hide the spinner and put the emoji
                // before the title.
                if(FloatKeyboard.Loading){
                    holder.gif.setVisibility(View.VISIBLE);
                    holder.mTextView.setText(item.getString("title"));
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_circle_rotate);
                    animation.setInterpolator(new LinearInterpolator());
                    holder.gif.startAnimation(animation);
                    return;
                }
            }
            // Hiding the spinner here clears it from a recycled holder that last showed the
            // loading cell.
            holder.gif.setVisibility(View.GONE);
            holder.mTextView.setText(item.getString("emoji") +item.getString("title"));
        }catch (Exception e) {
            // A missing object or a failed read is only logged, and the holder keeps whatever it
            // showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
