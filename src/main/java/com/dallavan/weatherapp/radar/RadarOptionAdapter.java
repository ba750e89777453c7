/*
 * Shows radar options as cells in a RecyclerView, each styled by its selected flag. A click marks
 * that option as the only selected one in the list it shares with its owner, redraws every cell
 * and then reports the position to the listener.
 */
package com.dallavan.weatherapp.radar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tplay.local.weatherpro.R;

import java.util.ArrayList;

public class RadarOptionAdapter extends RecyclerView.Adapter<RadarOptionAdapter.OptionViewHolder> {

    private Context context;
    /**
     * The constructor replaces this list with the caller's instance, so changes made here are seen
     * by the caller.
     */
    private ArrayList<RadarOption> options  = new ArrayList<>();
    private OptionSelectedListener listener;

    public RadarOptionAdapter(Context context, ArrayList<RadarOption> options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radar, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, final int position) {

           RadarOption option = options.get(position);
           int iconRes = option.getIconRes();
           String title = option.getTitle();
           boolean selected = option.isSelected();

           holder.icon.setImageResource(iconRes);
           holder.label.setText(title);

           styleViewHolder(selected, holder);

            // The position is captured at bind time; after a click, notifyDataSetChanged rebinds
            // every cell so each restyles from its new flag.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                    notifyDataSetChanged();
                    // The listener is optional, and a click with none set still updates the
                    // highlight.
                    if (listener != null) listener.onOptionSelected(position);
                }
            });

    }


    private void setSelectedIndex(int index){
        // An index inside the list leaves exactly one option selected; one outside clears every
        // flag.
        for (int i=0; i<options.size(); i++){
            RadarOption option = options.get(i);

            if (i==index){
                option.setSelected(true);
            } else {
                option.setSelected(false);
            }

        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    class OptionViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        TextView label;

        public OptionViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_radar_type);
            label = (TextView) itemView.findViewById(R.id.tv_radar_type);
            // styleViewHolder casts this background to GradientDrawable, so the bg_round drawable
            // must be one.
            itemView.setBackgroundResource(R.drawable.bg_round);
        }

    }


    public void styleViewHolder(boolean selected, OptionViewHolder holder){

        View itemView = holder.itemView;
        ImageView icon = holder.icon;
        TextView label = holder.label;

        // Each item's background shares its state with the others until mutated.
        Drawable background = itemView.getBackground().mutate();
        ((GradientDrawable)background).setColor(selected? Color.WHITE : Color.GRAY);
        // Selected cells get a white background with black text and icon; the others are gray with
        // white.
        label.setTextColor(selected ? Color.BLACK : Color.WHITE);
        icon.setColorFilter((selected)? Color.BLACK : Color.WHITE, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Returns the adapter so it can be chained onto the constructor call.
     */
    public RadarOptionAdapter setOnOptionSelectedListener(OptionSelectedListener listener){
        this.listener = listener;
        return this;
    }

    public interface OptionSelectedListener {
        public void onOptionSelected(int position);
    }


}
