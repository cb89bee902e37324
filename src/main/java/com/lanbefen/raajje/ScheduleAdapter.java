/*
 * Binds scheduled transactions to RecyclerView cards, showing each item's message and details and
 * switching between a repeating label and a one-time label according to the item's repeat flag.
 * The constructor keeps only the caller's list, not the context, and insertItem and clearData edit
 * that list before notifying the RecyclerView.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbefen.raajje.model.ScheduleItem;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    private List<ScheduleItem> items;

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView amountView;
        TextView detailsView;
        TextView repeatMeView;
        TextView repeatOnceView;
        CardView cardView;
        ImageView stateView;

        ScheduleViewHolder(View itemView) {
            super(itemView);

            repeatMeView = itemView.findViewById(R.id.repeatMe);
            repeatOnceView = itemView.findViewById(R.id.repeatOnce);
            messageView = itemView.findViewById(R.id.transaction_message);
            detailsView = itemView.findViewById(R.id.transaction_message_details);
            amountView = itemView.findViewById(R.id.transaction_amount);
            cardView = itemView.findViewById(R.id.card_view_transactions);
            stateView = itemView.findViewById(R.id.transaction_state);
        }
    }

    ScheduleAdapter(Context context, List<ScheduleItem> items) {
        this.items = items;
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule, parent, false);
        return new ScheduleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        holder.messageView.setText( items.get(position).getMessage());
        holder.detailsView.setText(items.get(position).getDetails());

        // A repeat value of "1" shows the repeating label and hides the one-time label; every
        // other value does the reverse, and both views are set each time so a recycled card shows
        // exactly one.
        if (items.get(position).getRepeat().equals("1")) {
            holder.repeatMeView.setVisibility(View.VISIBLE);
            holder.repeatOnceView.setVisibility(View.GONE);
        } else {
            holder.repeatMeView.setVisibility(View.GONE);
            holder.repeatOnceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A position equal to the size appends; for example, with two items position 2 adds a third,
     * while position 3 is ignored without notification.
     */
    public void insertItem(int position, ScheduleItem scheduleItem) {
        if (position > items.size()) {
            return;
        }
        items.add(position,scheduleItem);
        notifyItemInserted(position);
    }

    /**
     * Removes index 0 once per original item, then notifies the whole removed range at once, e.g.
     * (0, 6) for six schedules; an empty list sends no notification.
     */
    public void clearData() {
        int size = this.items.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.items.remove(0);
            }

            this.notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
