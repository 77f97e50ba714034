/*
 * Caches the views of one folder row and restyles them in bind for a folder and its selected
 * state. The trash button deletes whichever folder was bound last, because its listener reads the
 * folder field when clicked.
 */
package com.cynovia.commercial.sales.cvp.ui.mylist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class FolderRowHolder {
  // @formatter:off
  public final View      rowView;
  public final MGTextView nameView;
  public final ImageView iconView;
  public final ImageView trashView;
  public final LinearLayout updatesLayout;
  public final ImageView psIconView;
  public final ImageView updatesIconView;
  public final MGTextView updateCountView;
  //@formatter:on

  private boolean editable;
  private MyListPanel panel;
  /**
   * The last folder passed to bind; it stays null until the first bind.
   */
  private Folder folder;

  public FolderRowHolder(final MyListPanel panel, View rowView, boolean editable) {
    this.panel = panel;
    this.editable = editable;
    this.rowView = rowView;
    this.nameView = (MGTextView) rowView.findViewById(R.id.tvName);
    this.iconView = (ImageView) rowView.findViewById(R.id.ivIcon);
    this.trashView = (ImageView) rowView.findViewById(R.id.ivTrash);
    this.psIconView = (ImageView) rowView.findViewById(R.id.psIcon);
    this.updatesIconView = (ImageView) rowView.findViewById(R.id.ivHasUpdates);
    this.updateCountView = (MGTextView) rowView.findViewById(R.id.tvUpdateCount);
    this.updatesLayout = (LinearLayout) rowView.findViewById(R.id.linearUpdates);
    this.trashView.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
        // Reads the field when clicked, so a recycled row deletes its current folder, not the one
        // it showed first.
        panel.getFolderController().deleteFolder(folder);
      }
    });
  }

  public final void bind(final Folder folder, boolean selected) {
    this.folder = folder;
    // Selected rows get a white background, the others a soft grey.
    this.rowView.setBackgroundResource(selected ? R.color.white_ffffff : R.color.grey_soft_f7f7f7);

    // Text
    this.nameView.setEnabled(this.panel.getFoldersList().isEnabled());
    // Selected names are drawn in red, the others in dark grey.
    this.nameView.setTextColorRes(selected ? R.color.red_dd1d21 : R.color.grey_weak_404040);
    this.nameView.setText(folder.getName());
    // Icons
    this.iconView.setVisibility(folder.isPersonalFolder() || !selected ? View.INVISIBLE : View.VISIBLE);
    // The red bar is visible only for a selected folder that is not the personal folder.
    iconView.setImageResource(R.drawable.my_list_bar_red_block);

    long cachedUpdateCount = folder.getCachedUpdateCount();
    // A count of zero or less hides the whole updates area; a count of 3 shows it with "3".
    updatesLayout.setVisibility(cachedUpdateCount <= 0 ? View.GONE : View.VISIBLE);
    psIconView.setVisibility(folder.isPackageAndSendFailed() ? View.VISIBLE : View.GONE);
    updateCountView.setText(String.valueOf(cachedUpdateCount));
    // The trash button appears only in editable rows, and never for the personal folder.
    this.trashView.setVisibility(!editable || folder.isPersonalFolder() ? View.GONE : View.VISIBLE);
  }
}
