/*
 * Caches the child views of one grid cell so DocumentGridAdapter can rebind a recycled cell
 * without repeated findViewById calls. The fields are package-private and assigned only in the
 * constructor; the adapter reads them directly when binding.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * View holder for the grid view
 */
public final class GridViewHolder {

    /**
     * The cell's root view; DocumentGridAdapter sets its visibility, background and alpha.
     */
    View rootView;
    ImageView thumb;
    MGTextView title;
    ImageView packAndSendIcon;
    RelativeLayout container;
    ImageView typeIcon;
    MGTextView oldBadge;
    ImageView updateableIcon;
    MGTextView newBadge;

    ImageView favouriteIcon;

    public GridViewHolder(View convertView, FolderActivity activity, boolean largePreview) {
        this.rootView = convertView;
        this.container = (RelativeLayout) convertView.findViewById(R.id.relative_itemgrid);
        this.title = (MGTextView) convertView.findViewById(R.id.title_itemgrid);
        this.thumb = (ImageView) convertView.findViewById(R.id.imageViewThumb);
        this.packAndSendIcon = (ImageView) convertView.findViewById(R.id.imageViewPackAndSend);
        this.typeIcon = (ImageView) convertView.findViewById(R.id.imageTypeDocument);
        this.updateableIcon = (ImageView) convertView.findViewById(R.id.ivUpdateable);
        this.oldBadge = (MGTextView) convertView.findViewById(R.id.ivOld);
        this.favouriteIcon = (ImageView) convertView.findViewById(R.id.imageFavourite);
        this.newBadge = (MGTextView) convertView.findViewById(R.id.ivNew);

        // For large previews the container gets a fixed size from the pager preview dimensions;
        // getDimension returns pixels as a float, which the cast truncates, so 150.7 becomes 150.
        if (largePreview) {
            int w = (int) activity.getResources().getDimension(R.dimen.thumb_grid_preview_width_pager);
            int h = (int) activity.getResources().getDimension(R.dimen.thumb_grid_preview_height_pager);

            if (AppConfig.debugMode) {
                Log.d("alex", "relativeItemgrid width=" + w);
                Log.d("alex", "relativeItemgrid height=" + h);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            // Margins are raw pixels, 5 on each side, and are not scaled by screen density.
            params.setMargins(5, 5, 5, 5);
            container.setLayoutParams(params);
        }
    }

}
