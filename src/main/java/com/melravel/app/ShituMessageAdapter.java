/*
 * Shows a list of ShituMessage rows in a RecyclerView, inflating one melravel_shitu_messages layout
 * per row. Each bind shows either a loading GIF, while a message's content is null or empty, or
 * the text with a copy button. Tapping the text or the button dims it briefly and copies the
 * content through the shared ShituFloat instance. updateMessage swaps a row's message and rebinds
 * it, which moves a row from the loading state to text.
 */
package com.melravel.app;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ShituMessageAdapter extends RecyclerView.Adapter<ShituMessageAdapter.ViewHolder> {

    private List<ShituMessage> dataList;

    /**
     * Keeps the caller's list itself, so additions made elsewhere show up after a notify call.
     */
    public ShituMessageAdapter(List<ShituMessage> dataList) {
        this.dataList = dataList;
    }

    public List<ShituMessage> getDataList() {
        return dataList;
    }

    /**
     * Equals the item count, i.e. the position a newly appended message would take; with three
     * messages it returns 3.
     */
    public int getCurIndex(){
        return this.dataList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.melravel_shitu_messages, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShituMessage message = dataList.get(position);
        holder.style.setText(message.getStyle());
        holder.content.setText(message.getContent());
        // Null and empty content both count as still loading, so the text and copy button are
        // hidden and the GIF is shown. Rows are reused, so the else branch must reset all three
        // visibilities.
        if(message.getContent() == null || "".equals(message.getContent())) {
            holder.content.setVisibility(View.GONE);
            holder.loadingGIF.setVisibility(View.VISIBLE);
            holder.copyBtn.setVisibility(View.GONE);
            Glide.with(holder.itemView.getContext().getApplicationContext()).asGif().load(R.drawable.shitu_text_loading).into(holder.loadingGIF);
        }else{
            holder.content.setVisibility(View.VISIBLE);
            holder.loadingGIF.setVisibility(View.GONE);
            holder.copyBtn.setVisibility(View.VISIBLE);
        }

        // The lambda captures this bind's message, so a recycled row copies its new message once
        // it is rebound. Dimming to half alpha and restoring it after 100 ms gives tap feedback;
        // the Handler binds to the UI thread that runs the click.
        holder.copyBtn.setOnClickListener(v -> {
            Log.e("copy",message.getContent());
            ShituFloat sf = ShituFloat.getInstance(v.getContext(), null);
            v.setAlpha(0.5f);
            // 延迟100毫秒后恢复透明度
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1.0f);
                }
            }, 100);
            sf.copyText(holder.copyBtn.getContext(), message.getContent(), ShituFloat.tag);
        });

        holder.content.setOnClickListener(v -> {
            Log.e("copy",message.getContent());
            ShituFloat sf = ShituFloat.getInstance(v.getContext(), null);
            v.setAlpha(0.5f);
            // 延迟100毫秒后恢复透明度
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1.0f);
                }
            }, 100);
            sf.copyText(holder.content.getContext(), message.getContent(), ShituFloat.tag);
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * The list entry is replaced only for a position within range; notifyItemChanged then reruns
     * onBindViewHolder for that row.
     */
    public void updateMessage(int position, ShituMessage newMsg) {
        if (position >= 0 && position < dataList.size()) {
            dataList.set(position, newMsg);
        }
        notifyItemChanged(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView style;
        TextView content;
        ImageView copyBtn;
        ImageView loadingGIF;

        /**
         * Views are looked up once per inflated row and then reused on every bind.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            style = itemView.findViewById(R.id.text_username);
            content = itemView.findViewById(R.id.text_content);
            copyBtn = itemView.findViewById(R.id.shitu_btn_copy);
            loadingGIF = itemView.findViewById(R.id.loading_animation);
        }
    }
}
