/*
 * Shows a row of type buttons, one per HuaShuTypeButtonData, and highlights exactly one selected
 * position. The selection lives in curPosition. A tap on a holder's button stores its position,
 * reports it to the listener and rebinds every row, which moves the highlight. notice() resets the
 * selection to the first button. setDataList swaps the list without notifying the RecyclerView, so
 * the caller has to trigger a refresh.
 */
package com.melravel.floatkeyboard;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HuaShuTypeButtonAdapter extends RecyclerView.Adapter<HuaShuTypeButtonAdapter.ButtonViewHolder> {
    private List<HuaShuTypeButtonData> buttonDataList;

    private OnButtonClickListener onButtonClickListener;

    /**
     * Starts at 0, so the first button is drawn as selected before any tap or notice() call.
     */
    private int curPosition = 0;

    public HuaShuTypeButtonAdapter(List<HuaShuTypeButtonData> buttonDataList) {
        this.buttonDataList = buttonDataList;
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.huashu_type_button, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        HuaShuTypeButtonData data = buttonDataList.get(position);
        // A new drawable is built on every bind, so setting one button's color never recolors
        // another button's background.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(10); // 圆角半径
        // The background and text colors depend only on whether this row is the current selection.
        // Every other row gets the unselected pair.
        if (this.curPosition == position) {
            //按钮换颜色
            shape.setColor(Color.parseColor("#d3ebff"));
            holder.button.setTextColor(Color.parseColor("#2196f3"));
        } else {
            //按钮换颜色
            holder.button.setTextColor(Color.parseColor("#333333"));
            shape.setColor(Color.parseColor("#ffffff"));
        }
        holder.button.setBackground(shape);
        holder.button.setText(data.getButtonText());
    }

    @Override
    public int getItemCount() {
        return buttonDataList.size();
    }

    public interface OnButtonClickListener {
        void onButtonClick(int position);
    }


    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.onButtonClickListener = listener;
    }

    /**
     * Only the reference is replaced. Rows stay stale until notifyDataSetChanged or notice() runs.
     */
    public void setDataList(List<HuaShuTypeButtonData> dataList) {
        this.buttonDataList = dataList;
    }


    /**
     * Selects position 0, reports it to the listener and redraws; does nothing at all while no
     * listener is set.
     */
    public void notice() {
        if (this.onButtonClickListener == null) {
            return;
        }
        this.curPosition = 0;
        this.onButtonClickListener.onButtonClick(0);
        this.notifyDataSetChanged();// 通知 RecyclerView 数据已经改变，需要更新
    }


    public class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button button;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.huashu_type_button);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            v.setAlpha(0.5f);
            // The position is read at tap time rather than captured at bind time, so it stays
            // correct after items shift.
            int position = getAdapterPosition();
            curPosition = position;
            // The button is dimmed and restored 50 ms later as press feedback, independent of the
            // listener call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1.0f);
                }
            }, 50);
            if (onButtonClickListener != null) {
                onButtonClickListener.onButtonClick(position);
            }
            // A full rebind is needed because the previously selected row must also be redrawn
            // with unselected colors.
            notifyDataSetChanged();// 通知 RecyclerView 数据已经改变，需要更新
        }
    }
}
