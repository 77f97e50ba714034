/*
 * Supplies the grid cells for one sale stage's blocks, using a copy of the stage's block list
 * sorted by ascending sort id. The constructor and notifyDataSetChanged both rebuild that sorted
 * copy from the stage, so each refresh picks up changed or re-sorted blocks. getView fills a
 * recycled cell with the block's text, its likes, an icon and background chosen by type id, and
 * either the thumbnail or a grey placeholder sized like the first thumbnail whose bounds were
 * read. Tapping the likes label flips the like locally, stores it, redraws, then sends the new
 * state to the server, whose reply BlockUpdateCallback applies.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.ui.views.MGImageView;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.commercial.sales.cvp.util.ViewHelper;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlockAdapter extends BaseAdapter {

    /**
     * Pixel size of the first existing thumbnail whose bounds were decoded; it stays zero until
     * then and sizes the placeholder bitmaps for blocks without a thumbnail, so those cells match
     * the others.
     */
    private int imageWidth;
    private int imageHeight;
    private AcademyActivity activity;
    private SaleStage saleStage;
    private List<Block> blocks;
    private LayoutInflater inflater;

	public BlockAdapter(AcademyActivity activity, SaleStage saleStage) {
		this.activity = activity;
        this.saleStage = saleStage;
        // A copy, so sorting never reorders the stage's own list.
        this.blocks = new ArrayList<Block>(saleStage.getBlocks());
        this.inflater = LayoutInflater.from(activity);

        // Ascending sort id, e.g. sort ids 3, 1, 2 display as 1, 2, 3; every position passed to
        // getBlock refers to this sorted order.
        Collections.sort(this.blocks, new Comparator<Block>() {
            public int compare(final Block element1, final Block element2) {
                return element1.getSortId() - element2.getSortId();
            }
        });

        // Preloading runs once, for the blocks present at construction.
        this.loadThumbnails();
    }

	@Override
	public int getCount() {
		return blocks.size();
	}

	@Override
	public Object getItem(int index) {
		return getBlock(index);
	}

    public Block getBlock(int index) {
        return blocks.get(index);
    }

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so an id follows the slot, not the block, when a refresh
		// re-sorts.
		return index;
	}

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt on every refresh so changes from the like click or from BlockUpdateCallback,
        // such as a new sort id or name, appear in the right place before views are redrawn.
        this.blocks = new ArrayList<Block>(saleStage.getBlocks());
        Collections.sort(this.blocks, new Comparator<Block>() {
            public int compare(final Block element1, final Block element2) {
                return element1.getSortId() - element2.getSortId();
            }
        });
        super.notifyDataSetChanged();
    }

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		BlockViewHolder viewHolder;
        // A fresh cell is inflated and its holder stored as the tag; a recycled cell reuses the
        // holder from its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.block_layout, null);
            viewHolder = new BlockViewHolder((LinearLayout)view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (BlockViewHolder)view.getTag();
        }
		final Block block = getBlock(index);
		viewHolder.nameText.setText(block.getName());
		viewHolder.tagLineText.setText(block.getTagLine());

        // Set the text colors
        viewHolder.nameText.setTextColorRes(ViewHelper.getBlockColor(block));
        viewHolder.tagLineText.setTextColorRes(ViewHelper.getBlockColor(block));
		
		int likes = block.getLikes();
		// Singular only for exactly one like: 1 gives "1 like", while 0 or 2 use the plural
		// string.
		viewHolder.likesText.setText(likes == 1 ? likes + " " + activity.getString(R.string.like)
				: likes + " " + activity.getString(R.string.likes));
		// The left drawable shows whether the current user likes the block.
		viewHolder.likesText.setCompoundDrawablesWithIntrinsicBounds(block.isiLike() ? R.drawable.dashboard_like_icon_active_2560x1600
                : R.drawable.dashboard_like_icon_not_active_2560x1600, 0, 0, 0);

        // Update block icon
        int iconRes;
        // Type ids 1 to 8 each pick an icon; any other id falls back to the checklist icon.
        switch (block.getTypeId()) {
            case 1:
                iconRes = R.drawable.icon_hsse_2560x1600;
                break;
            case 2:
                iconRes = R.drawable.icon_tutorial_2560x1600;
                break;
            case 3:
                iconRes = R.drawable.icon_link_2560x1600;
                break;
            case 4:
                iconRes = R.drawable.icon_sector_sales_2560x1600;
                break;
            case 5:
                iconRes = R.drawable.icon_checklist_2560x1600;
                break;
            case 6:
                iconRes = R.drawable.my_list_icon_popsa_2560x1600;
                break;
            case 7:
                iconRes = R.drawable.icon_planner_tool_2560x1600;
                break;
            case 8:
                iconRes = R.drawable.icon_dicision_tool_2560x1600;
                break;
            default:
                iconRes = R.drawable.icon_checklist_2560x1600;
                break;
        }
        viewHolder.icon.setImageResource(iconRes);

        // Update the background color
        int backgroundRes;
        // Same type ids choose the top band colour; unknown ids get white.
        switch (block.getTypeId()) {
            case 1:
                backgroundRes = R.color.purple_641964;
                break;
            case 2:
                backgroundRes = R.color.grey_buttons_grey_d9d9d9;
                break;
            case 3:
                backgroundRes = R.color.red_dd1d21;
                break;
            case 4:
                backgroundRes = R.color.grey_buttons_grey_d9d9d9;
                break;
            case 5:
                backgroundRes = R.color.yellow_grey_fbce07;
                break;
            case 6:
                backgroundRes = R.color.green_008443;
                break;
            case 7:
                backgroundRes = R.color.blue_dark_034c88;
                break;
            case 8:
                backgroundRes = R.color.blue_dark_034c88;
                break;
            default:
                backgroundRes = R.color.white_ffffff;
                break;
        }
        viewHolder.topBlock.setBackgroundResource(backgroundRes);

		File thumbnailFile = block.getThumbnailFile();

        // Bounds are read at most once, from the first cell with an existing thumbnail;
        // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels.
        if ((imageWidth == 0 || imageHeight == 0) && thumbnailFile != null && thumbnailFile.exists()) {
            // Get the dimensions of the bitmap
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(thumbnailFile.getAbsolutePath(), boundsOptions);

            imageWidth = boundsOptions.outWidth;
            imageHeight = boundsOptions.outHeight;
        }

		if (thumbnailFile != null && thumbnailFile.exists()) {
            ImageLoader.loadImage(viewHolder.image, thumbnailFile);
		} else {
			Bitmap image = null;
			// If no thumbnail size is known yet, the image stays null and the image view is
			// cleared instead.
			if (imageWidth > 0 && imageHeight > 0) {
				image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				image.eraseColor(activity.getResources().getColor(R.color.grey_dark_f0f0f0));
			}
			viewHolder.image.setImageBitmap(image);
		}

		// Set on every bind so the listener holds the block this, possibly recycled, cell now
		// shows.
		viewHolder.likesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ApiRequests.isNetworkAvailable()) {
					ToastUtils.showLongToast(R.string.no_internet);
					return;
				}
				// isLike is the state before the tap; only a new like is tracked, not an unlike.
				boolean isLike = block.isiLike();
				if (!isLike) {
					AnalyticsTracker.trackEvent(activity.getString(R.string.track_dacademy_home),
							activity.getString(R.string.track_user_interaction),
							activity.getString(R.string.track_like_document, block.getType().getName()), block.getName());
				}

				// Opposite
				block.setILike(!isLike);
				// The local state and database change first, so the cell updates at once without
				// waiting for the server.
				block.setLikes(!isLike);
				BlockDao.update(block);

				notifyDataSetChanged();

				JSONObject request = new JSONObject();
				try {
					// Sends the new state: 1 when liking, 0 when unliking.
					request.put("i_like", (isLike ? 0 : 1));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The callback overwrites this block with the server's values and refreshes this
				// adapter.
				ApiRequests.putJson("block/" + block.getId(), request, new BlockUpdateCallback(BlockAdapter.this, block));
			}
		});

		return view;
	}

    /**
     * Collects every block's thumbnail file, which may be null, and hands the list to ImageLoader
     * in one call.
     */
    private void loadThumbnails() {
        ArrayList<File> files = new ArrayList<File>();
        for (Block block : blocks) {
            files.add(block.getThumbnailFile());
        }

        ImageLoader.preloadImages(activity, files);
    }

	/**
	 * Holds the cell's subviews, looked up once per inflated cell and kept as the cell's tag.
	 */
	private final class BlockViewHolder {
		MGImageView image;
        ImageView icon;
        RelativeLayout topBlock;
		MGTextView nameText;
		MGTextView tagLineText;
		MGTextView likesText;

		public BlockViewHolder(LinearLayout layout) {
			image = (MGImageView) layout.findViewById(R.id.imageViewBlock);
            topBlock = (RelativeLayout)layout.findViewById(R.id.relativeTopBlock);
            icon = (ImageView)layout.findViewById(R.id.imageViewBlockIcon);
			nameText = (MGTextView) layout.findViewById(R.id.textViewBlockName);
			tagLineText = (MGTextView) layout.findViewById(R.id.textViewBlockTagLine);
			likesText = (MGTextView) layout.findViewById(R.id.textViewBlockLikes);
		}
	}
}
