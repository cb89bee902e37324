/*
 * Binds package offers to RecyclerView cards: each row shows the package message, its amount with
 * an " MVR" suffix, its details and an optional tag, with a highlighted background when the
 * package is marked selected. The caller's list is held directly, so insertItem and clearData
 * change that list and report the change to the RecyclerView. The context given to the constructor
 * is kept only for resolving card colours.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbefen.raajje.model.PackageItem;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

    private List<PackageItem> items;
    private Context context;

    public static class PackageViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView amountView;
        TextView detailsView;
        TextView tagView;
        CardView cardView;

        PackageViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.package_message);
            amountView = itemView.findViewById(R.id.package_amount);
            detailsView = itemView.findViewById(R.id.package_message_details);
            tagView = itemView.findViewById(R.id.package_tag);
            cardView = itemView.findViewById(R.id.card_view_package);
        }
    }

    PackageAdapter(Context context, List<PackageItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_packages, parent, false);
        return new PackageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        holder.messageView.setText( items.get(position).getMessage());
        // The amount is shown as given with " MVR" appended, e.g. an amount of 50 becomes "50
        // MVR".
        String amount = items.get(position).getAmount() + " MVR";
        holder.amountView.setText(amount);
        holder.detailsView.setText(items.get(position).getDetails());

        try {
            // Only the string "1" marks a package as selected; every other value gets the plain
            // card background, so a recycled card never keeps an earlier row's highlight.
            if (items.get(position).getSelected().equals("1")) {
                holder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.layout_selected));
            } else {
                holder.cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.card_background));
            }
        } catch (Exception e) {
        }

        try {
            // A missing tag and the literal text "null" are both treated as no tag; the view is
            // hidden or shown on every bind so reused rows match their current item.
            if (items.get(position).getTag() == null || items.get(position).getTag().equals("null")){
                holder.tagView.setVisibility(View.GONE);
            } else {
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setText(items.get(position).getTag());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserting at the current size appends; a larger position is dropped silently, with no
     * notification.
     */
    public void insertItem(int position, PackageItem packageItem) {
        if (position > items.size()) {
            return;
        }
        items.add(position,packageItem);
        notifyItemInserted(position);
    }


    /**
     * Empties the list from the front, then issues one notifyItemRangeRemoved covering all former
     * rows, e.g. (0, 4) for four packages; nothing is sent when already empty.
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
