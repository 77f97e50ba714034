/*
 * Caches the child views of one document row in the list so DocumentListAdapter can rebind
 * recycled rows; the adapter reads the package-private fields directly.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.view.View;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class ListViewHolder {

    View rootView;
    MGTextView title;
    ImageView packAndSendIcon;
    ImageView typeIcon;
    ImageView favouriteIcon;
    MGTextView newBadge;
    ImageView updateableIcon;
    MGTextView oldBadge;

    /**
     * Extension and size label, which the adapter hides unless the document is a file.
     */
    MGTextView typeSize;

    public ListViewHolder(View convertView) {
        this.rootView = convertView;
        this.title = (MGTextView) convertView.findViewById(R.id.title_itemgrid);

        this.typeSize = (MGTextView) convertView.findViewById(R.id.textViewTypeSize);
        this.packAndSendIcon = (ImageView) convertView.findViewById(R.id.imageViewPackAndSend);
        // Starts hidden; DocumentListAdapter sets its visibility on every bind from the
        // package-and-send selection.
        packAndSendIcon.setVisibility(View.GONE);
        this.typeIcon = (ImageView) convertView.findViewById(R.id.imageTypeDocument);

        this.favouriteIcon = (ImageView) convertView.findViewById(R.id.imageFavourite);
        this.newBadge = (MGTextView) convertView.findViewById(R.id.ivNew);

        this.updateableIcon = (ImageView) convertView.findViewById(R.id.ivUpdateable);
        this.oldBadge = (MGTextView) convertView.findViewById(R.id.ivOld);
    }

}
