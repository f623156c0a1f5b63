/*
 * Shows dictionary terms as a scrolling list, one item_dictionary row per entry, with only the
 * word visible. onCreateViewHolder inflates a row whose ViewHolder finds its text view once.
 * onBindViewHolder fills the row from the list and wires a tap that hands the whole item,
 * definition included, to the listener.
 */
package com.example.leansqlapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Список терминов словаря. Адаптер хранит переданный список без копирования: DictionaryActivity
 * меняет его при поиске и вызывает notifyDataSetChanged.
 */
public class DictionaryAdapter extends RecyclerView.Adapter<DictionaryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(DictionaryItem item);
    }

    private final List<DictionaryItem> items;
    private final OnItemClickListener listener;

    public DictionaryAdapter(List<DictionaryItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dictionary, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DictionaryItem item = items.get(position);
        holder.word.setText(item.getWord());
        // Set again on every bind because rows are recycled; the lambda captures this item, so a
        // reused row reports the entry it now shows.
        holder.itemView.setOnClickListener(v -> {
            // A null listener is allowed; taps are then ignored.
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView word;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            word = itemView.findViewById(R.id.item_dictionary_word);
        }
    }
}
