/*
 * Binds the HowToSection array to grid tiles, using each array index as the item id. A tile is
 * inflated from howto_block_layout only when no recycled view is supplied. Its subviews are looked
 * up once into a holder kept in the view's tag, and recycled views reuse that holder. Each getView
 * call then copies the section's title, description and colours into the holder's views.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.howto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class HowToAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private HowToAcademyActivity.HowToSection[] sections;

    @Override
    public final Object getItem(int position) {
        return sections[position];
    }

    public HowToAdapter(HowToAcademyActivity context, HowToAcademyActivity.HowToSection[] sections) {
        this.sections = sections;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return sections.length;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemLayout;
        HowToItemViewHolder holder;

        // The cast below requires the layout's root to be a RelativeLayout; the holder is stored
        // as the tag so recycled views skip findViewById.
        if (convertView == null) {
            itemLayout = inflater.inflate(R.layout.howto_block_layout, null);
            holder = new HowToItemViewHolder((RelativeLayout) itemLayout);
            itemLayout.setTag(holder);
        } else {
            itemLayout = convertView;
            holder = (HowToItemViewHolder) itemLayout.getTag();
        }

        HowToAcademyActivity.HowToSection section = sections[position];

        // The background takes a resource id and the text colour takes a colour value, matching
        // how HowToAcademyActivity builds each section.
        holder.header.setBackgroundResource(section.getBackgroundColor());
        holder.name.setText(section.getTitle());
        holder.name.setTextColor(section.getTextColor());

        holder.description.setText(section.getDescription());

        return itemLayout;
    }

    /**
     * Caches the header, name and description views of one tile.
     */
    private static final class HowToItemViewHolder {

        RelativeLayout header;
        TextView name;
        TextView description;

        public HowToItemViewHolder(RelativeLayout layout) {
            header = (RelativeLayout) layout.findViewById(R.id.relativeHowToHeader);
            name = (TextView) layout
                    .findViewById(R.id.textViewHowToName);
            description = (TextView) layout
                    .findViewById(R.id.textViewHowToDescription);
        }

    }
}
