/*
 * Binds payment records to RecyclerView cards showing each payment's message, details, amount with
 * an " MVR" suffix, and a status icon chosen from the payment's status code. The constructor keeps
 * the caller's list and a context; the context is used only to load the status drawables. Changes
 * through insertItem and clearData go straight into that shared list and are followed by the
 * matching RecyclerView notification.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbefen.raajje.model.PaymentItem;

import java.util.List;

public class PaymentAdapter  extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder> {

    private List<PaymentItem> items;
    private Context context;

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView amountView;
        TextView detailsView;
        CardView cardView;
        ImageView stateView;

        PaymentViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.payment_message);
            amountView = itemView.findViewById(R.id.payment_amount);
            detailsView = itemView.findViewById(R.id.payment_message_details);
            cardView = itemView.findViewById(R.id.card_view_payments);
            stateView = itemView.findViewById(R.id.payment_state);
        }
    }

    PaymentAdapter(Context context, List<PaymentItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_payment, parent, false);
        return new PaymentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        // Message and details are set on every bind, so recycled cards always show the current
        // payment's text.
        holder.messageView.setText( items.get(position).getMessage());
        holder.detailsView.setText(items.get(position).getDetails());
        // Concatenation turns the amount into display text, e.g. 120 becomes "120 MVR".
        String amountString = items.get(position).getAmount() + " MVR";

        holder.amountView.setText(amountString);

        try {
            // A status of "1" shows the checked icon and "2" shows the clock. Every other value,
            // null too, shows the cancel icon, so a reused holder always gets a fresh icon.
            if ("1".equals(items.get(position).getStatus())) {
                holder.stateView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checked));
            } else if ("2".equals(items.get(position).getStatus())) {
                holder.stateView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.clock));
            } else {
                holder.stateView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cancel));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Valid positions run from 0 to the list size; the size itself appends at the end, and a
     * larger value returns without changing the list or notifying.
     */
    public void insertItem(int position, PaymentItem paymentItem) {
        if (position > items.size()) {
            return;
        }
        items.add(position,paymentItem);
        notifyItemInserted(position);
    }

    /**
     * Drops the first element as many times as the list held items, then signals removal of that
     * whole range in one call, e.g. rows 0 to 2 for three payments.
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
