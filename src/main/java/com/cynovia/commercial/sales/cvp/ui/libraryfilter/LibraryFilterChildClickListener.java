/*
 * Handles taps on tag rows in the library filter panel. A tap toggles the tag in the panel's
 * adapter, drops selections orphaned by that change, refreshes the list, passes the selected tags
 * to the filter host's adapter, applies the filter and notifies the panel's listener when one is
 * set. Deselecting the tag whose id equals the stored default OU goes through a yes/no dialog
 * first, unless the user settings mark a prepublished user.
 */
package com.cynovia.commercial.sales.cvp.ui.libraryfilter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.sitibv.distributor.sales.cvp.R;

final class LibraryFilterChildClickListener
        implements ExpandableListView.OnChildClickListener {

    final LibraryFilterPanel panel;

    LibraryFilterChildClickListener(LibraryFilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onChildClick(
            ExpandableListView parent,
            View clickedView,
            int groupPosition,
            int childPosition,
            long id) {

        final Tag tag = panel.adapter.getTagAt(groupPosition, childPosition);

        // Confirmation guards only deselection: an unselected default tag is toggled on directly.
        if (panel.adapter.isTagSelected(tag) && !panel.activity.getPresenter().getUserSettings().isPrepublishedUser()
                && tag.getId() == UserSettingsRepo.get().getDefaultOU()) {
            alertDisableOU(tag);
        } else {
            panel.adapter.toggleTag(tag);
            panel.adapter.removeOrphanedSelections();
            panel.adapter.notifyDataSetChanged();
            // The host receives a fresh snapshot array, so later changes to the selection do not
            // alter it.
            panel.filterHost.getAdapter().setTags(panel.adapter.getSelectedTags());
            panel.filterHost.applyFilter();
            if (panel.listener != null) {
                panel.listener.onTagsChanged(
                        panel.adapter.getSelectedTags());
            }
        }

        // Returning false reports the click as not consumed.
        return false;
    }

    // Asks for confirmation before deselecting the default OU
    private void alertDisableOU(final Tag tag) {
        // The negative button has no handler, so answering no only dismisses the dialog and the
        // tag stays selected.
        new AlertDialog.Builder(panel.getContext()).setTitle(R.string.app_name)
                .setMessage(panel.activity.getResources().getString(R.string.disable_ou))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(panel.activity.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same toggle, prune, refresh, apply and notify sequence as the
                                // direct path, run only on "yes".
                                panel.adapter.toggleTag(tag);
                                panel.adapter.removeOrphanedSelections();
                                panel.adapter.notifyDataSetChanged();
                                panel.filterHost.getAdapter().setTags(
                                        panel.adapter.getSelectedTags());
                                panel.filterHost.applyFilter();
                                if (panel.listener != null) {
                                    panel.listener.onTagsChanged(panel.adapter.getSelectedTags());
                                }
                            }
                        })
                .setNegativeButton(panel.activity.getResources().getString(R.string.no),
                        null).show();
    }
}
