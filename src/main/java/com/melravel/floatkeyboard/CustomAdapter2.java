/*
 * RecyclerView adapter for a fastjson array of objects with a "content" text and a "gender"
 * number; each row shows the text with one of two icons. A tap on either the row container or the
 * text view dims that view briefly and calls onItemClick2 with the row's adapter position.
 */
package com.melravel.floatkeyboard;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CustomAdapter2 extends RecyclerView.Adapter<CustomAdapter2.ViewHolder> {
    private JSONArray mData;
    private OnItemClickListener mListener;

    // RecyclerView 中每个 item 对应的 ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView imageView;
        public LinearLayout List_copy;
        public ViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.item_name);
            imageView = itemView.findViewById(R.id.imageView);
            List_copy = itemView.findViewById(R.id.List_copy);

           List_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 点击某个 item 后，获取对应的位置
                    int position = getAdapterPosition();
                    view.setAlpha(0.5f); // 将 item 的透明度设置为 0.5，看起来更加淡化

                    // 延迟一定时间后恢复原样
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setAlpha(1.0f); // 恢复 item 的透明度为 1.0，恢复到正常状态
                        }
                    }, 100);
                    // 调用 OnItemClickListener 中的方法，传递对应的位置
                    mListener.onItemClick2(position);
                }
            });
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 点击某个 item 后，获取对应的位置
                    int position = getAdapterPosition();
                    view.setAlpha(0.5f); // 将 item 的透明度设置为 0.5，看起来更加淡化

                    // 延迟一定时间后恢复原样
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setAlpha(1.0f); // 恢复 item 的透明度为 1.0，恢复到正常状态
                        }
                    }, 100);
                    // 调用 OnItemClickListener 中的方法，传递对应的位置
                    mListener.onItemClick2(position);
                }
            });
        }
    }

    // 点击事件的接口
    public interface OnItemClickListener {
        void onItemClick2(int position);
    }

    // 构造函数，传入数据和点击事件的监听器
    public CustomAdapter2(JSONArray data, OnItemClickListener listener) {
        mData = data;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建一个 item 的视图，并返回对应的 ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 绑定 item 的数据
        try{
            JSONObject item = mData.getJSONObject(position);
            // getString gives null for a missing key, and TextView shows null as empty text.
            holder.mTextView.setText(item.getString("content"));

            // getIntValue gives 0 for a missing gender, so only the value 2 selects the gender2
            // icon; every other value, including an absent one, shows gender1.
            if(item.getIntValue("gender")==2){
                holder.imageView.setImageResource(R.mipmap.gender2);//女
            }else{
                holder.imageView.setImageResource(R.mipmap.gender1);//男
            }
        }catch (Exception e) {
            // A failed read is only logged, leaving the recycled row with its previous text or
            // icon.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
