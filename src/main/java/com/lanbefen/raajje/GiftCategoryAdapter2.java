/*
 * Displays gift categories as image cards in a RecyclerView, one row per GiftCategory2, loading
 * each picture with Picasso from the item's image URL. The adapter holds the caller's list itself
 * rather than a copy, so insertItem and clearData change that list and then notify the
 * RecyclerView of the affected rows.
 */
package com.lanbefen.raajje;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbefen.raajje.model.GiftCategory2;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GiftCategoryAdapter2 extends RecyclerView.Adapter<GiftCategoryAdapter2.GiftCategoryViewHolder> {

    private List<GiftCategory2> items;

    public static class GiftCategoryViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        GiftCategoryViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.cardCat);
        }
    }

    GiftCategoryAdapter2(Context context, List<GiftCategory2> items) {
        this.items = items;
    }

    @Override
    public GiftCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_giftcat, parent, false);
        return new GiftCategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GiftCategoryViewHolder holder, int position) {
        try {
            // Picasso fetches the image in the background and sets it when ready; only exceptions
            // thrown while starting the request reach the catch.
            Picasso.get().load(items.get(position).getImageUrl()).into(holder.imageView);
        } catch (Exception e) {
            // A reused row must not keep another category's image.
            holder.imageView.setImageDrawable(null);
        }
    }

    /**
     * A position equal to the size appends; anything larger is ignored with no notification, so
     * with three items position 3 appends and position 4 does nothing.
     */
    public void insertItem(int position, GiftCategory2 giftCategory) {
        if (position > items.size()) {
            return;
        }
        items.add(position,giftCategory);
        notifyItemInserted(position);
    }

    /**
     * Removes the head element once per item, then sends a single range notification, for example
     * notifyItemRangeRemoved(0, 5) for five items; an empty list sends nothing.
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
