/*
 * Applies the server's reply to a like change back onto the block and the database, then refreshes
 * the adapter that sent it. onSuccess copies the returned fields and stores the block; onFinish
 * calls notifyDataSetChanged so the grid re-sorts and redraws.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class BlockUpdateCallback extends CvpResponseHandler {
	final BlockAdapter adapter;
	final Block block;

	BlockUpdateCallback(BlockAdapter adapter, Block block) {
		this.adapter = adapter;
		this.block = block;
	}

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		logJSON("onSuccess:\n" + response);

		// getString and getLong throw if name, tagline or date_published is absent; the exception
		// is printed and the block is not stored, though setters already run have changed it in
		// memory.
		try {
			block.setName(response.getString("name"));
			block.setTagLine(response.getString("tagline"));
			// A missing sort_id becomes 100000, which places the block after any with a smaller
			// sort id.
			block.setSortId(response.optInt("sort_id", 100000));
			block.setDatePublished(response.getLong("date_published"));
			block.setLikes(response.optInt("like_counter"));
			block.setILike(response.optInt("i_like") == 1);
			BlockDao.update(block);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFinish() {
		adapter.notifyDataSetChanged();
	}
}
