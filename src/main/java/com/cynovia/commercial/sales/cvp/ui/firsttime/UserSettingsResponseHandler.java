package com.cynovia.commercial.sales.cvp.ui.firsttime;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.TagParser;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.UserSettingsParser;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;

import org.json.JSONObject;

final class UserSettingsResponseHandler extends CvpResponseHandler {

    final FirstTimeFlow flow;

    final FirstTimeFlow.LoadCallback callback;

    UserSettingsResponseHandler(FirstTimeFlow firsttimeflow, FirstTimeFlow.LoadCallback loadcallback) {
        super();
        flow = firsttimeflow;
        callback = loadcallback;
    }

    /**
     * The stored settings are updated and saved before tags and favorites are applied. The sync
     * starts last, so openNextScreen routes on the server's flags.
     */
    @Override
    public final void onSuccess(int i, JSONObject jsonobject) {
        logJSON((new StringBuilder("Response\n")).append(jsonobject).toString());
        UserSettings usersettings = UserSettingsRepo.get();
        UserSettingsParser.applyUserSettings(jsonobject, usersettings);
        UserSettingsRepo.replace(usersettings);
        TagParser.markInitialTags(jsonobject);
        FavoritesSync.restoreFavorites(jsonobject);
        FirstTimeFlow.startSync(flow, usersettings, callback);
    }

    /**
     * The request's own failures don't arrive here but at the two overloads below. Outside debug
     * mode a call ends here, and neither onStart nor onFinish of the load callback fires. In debug
     * mode the message is shown and the sync continues with the locally stored settings.
     */
    @Override
    public final void onFailure(Throwable throwable, String s) {
        if (AppConfig.debugMode) {
            ToastUtils.showLongToast(s);
            FirstTimeFlow.startSync(flow, UserSettingsRepo.get(), callback);
        }
    }

    /**
     * The failures the request reports, with or without a JSON body. The error is shown as for any
     * request, the wizard stays open, and Finish, disabled when the save was sent, is enabled again
     * so the choices can be sent once more.
     */
    @Override
    public final void onFailure(Throwable throwable, JSONObject errorResponse) {
        super.onFailure(throwable, errorResponse);
        flow.activity.nextButton.setEnabled(true);
    }

    @Override
    public final void onFailure(Throwable throwable) {
        super.onFailure(throwable);
        flow.activity.nextButton.setEnabled(true);
    }


}
