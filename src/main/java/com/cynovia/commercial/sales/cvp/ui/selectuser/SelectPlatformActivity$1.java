package com.cynovia.commercial.sales.cvp.ui.selectuser;

import android.os.Bundle;
import android.view.View;

import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;

final class SelectPlatformActivity$1 implements View.OnClickListener {

	SelectPlatformActivity$1(final SelectPlatformActivity activity, final Bundle bundle) {
		this.activity = activity;
		this.extras = bundle;
	}

	@Override
	public final void onClick(View v) {
		SelectPlatformActivity.access$800(this.activity, "SelectedCVP");
		// "share" is cast to ShareObject. getLong yields 0 if "StartTime" is absent.
		FolderActivity.start(this.activity, (ShareObject) this.extras.get("share"), this.extras.getLong("StartTime"));
	}

	@SuppressWarnings("hiding")
	final SelectPlatformActivity activity;
	@SuppressWarnings("hiding")
	final Bundle extras;
}
