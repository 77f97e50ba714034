package com.cynovia.commercial.sales.cvp.ui.selectuser;

import android.os.Bundle;
import android.view.View;

import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;

final class SelectPlatformActivity$2 implements View.OnClickListener {

	SelectPlatformActivity$2(final SelectPlatformActivity activity, final Bundle bundle) {
		this.activity = activity;
		this.extras = bundle;
	}

	@Override
	public final void onClick(View v) {
        SelectPlatformActivity.access$800(this.activity, "SelectedDAcademy");
		// Only "StartTime" is read here. getLong yields 0 if it is absent.
		HowToAcademyActivity.start(this.activity, this.extras.getLong("StartTime"));
	}

	@SuppressWarnings("hiding")
	final SelectPlatformActivity activity;
	@SuppressWarnings("hiding")
	final Bundle extras;
}
