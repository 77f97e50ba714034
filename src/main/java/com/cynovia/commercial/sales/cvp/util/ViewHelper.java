/*
 * Builds and fills views for documents, folder form fields and academy blocks.
 * bindDocumentThumbnail shows a stored thumbnail, or a placeholder for the document's type, plus a
 * small format badge. createFieldView turns a client folder field description into an input view
 * and hands text inputs to createTextField, which also builds the hint from the field label.
 * getBlockColor maps a block type to a color resource.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.createfolder.CreateFolderView;
import com.cynovia.commercial.sales.cvp.ui.views.MGEditText;
import com.cynovia.commercial.sales.cvp.ui.views.MGSpinnerLayout;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;

/**
 * ViewHelper is a class to hold view related logic
 *
 */
public final class ViewHelper {
    /**
     * thumbnailView may be null, in which case only the badge is updated; formatImageView must not
     * be null.
     */
    public static void bindDocumentThumbnail(AbstractDocument document, ImageView thumbnailView,
            ImageView formatImageView, boolean smallThumb, boolean showFormatImage) {

        boolean loaded = false;
        if (document.hasThumbnails() && thumbnailView != null) {
            File thumbnailFile = document.getThumbnailFile("medium");
            // The result of loadImage decides whether a placeholder replaces the thumbnail below.
            loaded = ImageLoader.loadImage(thumbnailView, thumbnailFile, 110);
        }

        // The placeholder comes from the first matching type, with smallThumb choosing the
        // list-size drawable and otherwise the folder-size one. If no type matches, the view keeps
        // whatever image it had.
        if (!loaded && thumbnailView != null) {
            if (document.isPDF()) {
                int imageRes = smallThumb ? R.drawable.list_material_pdf_220x220 :
                        R.drawable.folder_material_pdf_238x240;
                thumbnailView.setImageResource(imageRes);
            }
            else if (document.isMovie()) {
                int imageRes = smallThumb ? R.drawable.list_material_video_220x220 :
                        R.drawable.folder_material_video_238x240;
                thumbnailView.setImageResource(imageRes);
            }
            else if (document.isDiscoverySheet()) {
                int thumbnailRes = smallThumb ? R.drawable.list_material_ds_yellow_220x220 :
                        R.drawable.folder_material_ds_yellow_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
            else if (document.isValueCalculator()) {
                int thumbnailRes = smallThumb ? R.drawable.list_material_vc_purple_220x220 :
                        R.drawable.folder_material_vc_purple_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
            else if (document.isDemoTool()) {
                int thumbnailRes = smallThumb ? R.drawable.list_material_dt_220x220 :
                        R.drawable.folder_material_dt_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
            else if (document.isImage()) {
                int thumbnailRes = smallThumb ? R.drawable.list_material_image_220x220 :
                        R.drawable.folder_material_image_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
            else if (document.isMP3()) {
                int thumbnailRes = smallThumb ? R.drawable.list_material_sound_220x220 :
                        R.drawable.folder_material_sound_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
            else if (document.isYoutubeLink()) {
                int thumbnailRes = smallThumb ? R.drawable.list_material_youtube_220x220 :
                        R.drawable.folder_material_youtube_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
            else if (document.isNormalLink()) {
                // The small link placeholder is a 132x132 drawable, unlike the 220x220 ones used
                // for the other types.
                int thumbnailRes = smallThumb ? R.drawable.list_material_normallink_132x132 :
                        R.drawable.folder_material_normallink_238x240;
                thumbnailView.setImageResource(thumbnailRes);
            }
        }

        // The badge is hidden only when nothing loaded and either the thumbnail is large or the
        // badge was not asked for. For example, loaded false, smallThumb true and showFormatImage
        // true gives VISIBLE; loaded false, smallThumb true and showFormatImage false gives GONE;
        // loaded true gives VISIBLE whatever the flags.
        if (!loaded && (!smallThumb || !showFormatImage)) {
            formatImageView.setVisibility(View.GONE);
        }
        else {
            formatImageView.setVisibility(View.VISIBLE);
        }

        // The badge drawable is set even when the view is hidden, so it is correct if the view is
        // shown later. A document that matches no type keeps its previous badge.
        if (document.isPDF()) {
            formatImageView.setImageResource(R.drawable.thumbnail_pdf_40x40);
        }
        else if (document.isMovie()) {
            formatImageView.setImageResource(R.drawable.thumbnail_movie_40x40);
        }
        else if (document.isImage()) {
            formatImageView.setImageResource(R.drawable.thumbnail_image_40x40);
        }
        else if (document.isMP3()) {
            formatImageView.setImageResource(R.drawable.thumbnail_sound_40x40);
        }
        else if (document.isYoutubeLink()) {
            formatImageView.setImageResource(R.drawable.thumbnail_youtube_40x40);
        }
        else if(document.isNormalLink()) {
            formatImageView.setImageResource(R.drawable.thumbnail_normallink_40x40);
        }
        else if (document.isDiscoverySheet()) {
            formatImageView.setImageResource(R.drawable.thumbnail_ds_40x40);
        }
        else if (document.isValueCalculator()) {
            formatImageView.setImageResource(R.drawable.thumbnail_vc_40x40);
        }
        else if (document.isDemoTool()) {
            formatImageView.setImageResource(R.drawable.thumbnail_dt_40x40);
        }
    }

    /**
     * Type strings are compared exactly and case-sensitively, with the literal first, so a null
     * type falls through without a NullPointerException here. "input field" gives a single-line
     * text field, "text area" a multi-line one, and spinner fields a spinner view. Any other type
     * throws RuntimeException naming the field.
     */
    public static View createFieldView(ClientFolderField clientFolderField, CreateFolderView mContext, FolderActivity folderActivity) {

        View inputView;

        if ("input field".equals(clientFolderField.getType())) {
            inputView = createTextField(clientFolderField,folderActivity, true);
        }
        else if ("text area".equals(clientFolderField.getType())) {
            inputView = createTextField(clientFolderField,folderActivity, false);
        }
        else if (clientFolderField.isSpinner()) {
            // The field named "tags" gets a custom spinner layout built from its category id and
            // filter category id. Other spinners get a plain Spinner with an arrow image.
            if ("tags".equals(clientFolderField.getField())) {
                inputView = new MGSpinnerLayout(folderActivity, mContext,
                        clientFolderField.getCategoryId(),
                        clientFolderField.getFilterCategoryId());
            }
            else {
                RelativeLayout relativeLayout = new RelativeLayout(folderActivity);
                inputView = relativeLayout;
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

                Spinner spinner = new Spinner(folderActivity);
                // Tagged with the field label, as the text fields are, so the input can be found
                // with findViewWithTag.
                spinner.setTag(clientFolderField.getLabel());
                RelativeLayout.LayoutParams arrowLp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                arrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
                spinner.setLayoutParams(arrowLp);
                spinner.setBackgroundResource(R.drawable.create_folder_typein_bar1);
                // Padding and margins here are raw pixels, not dp.
                spinner.setPadding(10, 0, 0, 0);

                ImageView arrowImage = new ImageView(folderActivity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(0, 0, 30, 0);
                arrowImage.setImageResource(R.drawable.create_folder_arrow_right_grey);

                relativeLayout.addView(spinner);
                // The arrow is added after the spinner, so it is drawn on top of it at the right
                // edge, 30 px from the border.
                relativeLayout.addView(arrowImage, lp);
            }
        } else {
            throw new RuntimeException("wrong type for: " + clientFolderField);
        }
        return inputView;
    }

    /**
     * noNewLine chooses between two forms. One is a one-line field limited to 40 characters with
     * sentence capitalisation. The other is a multi-line area of at least six lines with text
     * starting at the top left.
     */
    private static View createTextField(ClientFolderField clientFolderField, FolderActivity folderActivity, boolean noNewLine) {
        MGEditText editText;
        editText = new MGEditText(folderActivity);
        editText.setTag(clientFolderField.getLabel());
        editText.setPadding(10, 0, 2, 0);

        editText.setSingleLine(noNewLine);

        // setAllCaps changes how the text is displayed, not the characters the user enters.
        editText.setAllCaps(true);
        if (noNewLine) {
            editText.setBackgroundResource(R.drawable.create_folder_typein_bar1);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});

        }
        else {
            editText.setBackgroundResource(R.drawable.border_layout_createfolder_offers);
            // Replaces the padding set above, for the multi-line case only.
            editText.setPadding(10, 10, 10, 10);
            editText.setMinLines(6);
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
        }

        editText.setFontFamily("Heavy");
        editText.setTextColor(folderActivity.getResources().getColor(R.color.grey_itemlist_super_dark_333333));
        editText.setHintTextColor(folderActivity.getResources().getColor(R.color.grey_super_dark_999999));


        StringBuilder mandatory = new StringBuilder();
        Log.d("ad", "getClientFolderString " + clientFolderField.getLabel());

        // -1 marks a label that has no known hint string. Resource ids are positive, so the check
        // below only loads a string after a match.
        int res = -1;
        String clientFolderString = "";
        // Needed because a switch on a null string throws NullPointerException.
        if (!TextUtils.isEmpty(clientFolderField.getLabel())) {

            switch (clientFolderField.getLabel()) {
                case "nf_folder_name":
                    res = R.string.folder_name_upper;
                    break;
                case "nf_foldertype":
                    res = R.string.folder_type_upper;
                    break;
                case "nf_accountnumber":
                    res = R.string.account_number_upper;
                    break;
                case "nf_opportunity_id":
                    res = R.string.opportunity_id_upper;
                    break;
                case "nf_street":
                    res = R.string.address_upper;
                    break;
                case "nf_city":
                    res = R.string.city_upper;
                    break;
                case "nf_country":
                    res = R.string.country_upper;
                    break;
                case "nf_postal":
                    res = R.string.postal_code_upper;
                    break;
                case "nf_description":
                    res = R.string.description;
                    break;
            }

            if (res > 0) {
                clientFolderString = folderActivity.getString(res);
            }
        }

        // The hint is the label string plus " *" for mandatory fields, upper-cased with the
        // default locale. For example, a mandatory field labelled "nf_city" gets the city string
        // followed by " *", while a mandatory field with an unknown label gets just " *".
        editText.setHint(mandatory.append(clientFolderString).append(clientFolderField.isMandatory() ? " *" : "").toString().toUpperCase());
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        return editText;
    }



    /**
     * Returns a color resource id, not a resolved color, so the caller must resolve it. Types 1
     * and 3 map to white, types 2, 4 and 5 map to grey, and any other id, including 0 or a
     * negative one, falls back to white.
     */
    public static int getBlockColor(Block block) {
        switch (block.getTypeId()) {
            case 1:
                return R.color.white_ffffff;
            case 2:
                return R.color.grey_weak_404040;
            case 3:
                return R.color.white_ffffff;
            case 4:
                return R.color.grey_weak_404040;
            case 5:
                return R.color.grey_weak_404040;
        }
        return R.color.white_ffffff;
    }
}
