/*
 * RecyclerView adapter over a list of strings. Each holder inflates a suggestion row and binds the
 * word at its position. Clicks go to the single ItemClickListener with the adapter position, which
 * getWordAt turns back into the word. The list is held by reference, so the owner calls the
 * RecyclerView notify methods after changing it.
 */
package com.dalvifen.dictbox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.R;

import java.util.List;

/**
 * The word suggestion chips under the search box, in a horizontal RecyclerView.
 */
public class WordAdapter extends RecyclerView.Adapter<WordAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    List<String> words;
    LayoutInflater inflater;
    ItemClickListener clickListener;

    public WordAdapter(Context context, List<String> words) {
        this.inflater = LayoutInflater.from(context);
        this.words = words;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView wordView;

        ViewHolder(View itemView) {
            super(itemView);
            wordView = (TextView) itemView.findViewById(R.id.tv_word);
            // The holder is its own click listener, so one listener is set per row when it is
            // created, not on each bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is read at click time, so a row that moved since it was bound
                // reports its current index; for a row whose removal is pending the listener
                // receives -1 (NO_POSITION).
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.listview_item_suggestion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.wordView.setText(words.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any words are given.
        if (words == null)
            return 0;
        return words.size();
    }

    /**
     * Positions outside the list make List.get throw IndexOutOfBoundsException.
     */
    public String getWordAt(int position) {
        return words.get(position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }
}
