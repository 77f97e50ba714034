/*
 * Checks that the folder screen and the academy screen turn push on when they start, and that a
 * push broadcast leads to a sync. Each test signs in, calls r.a().m().a(false), and then reads
 * isPushEnabled after the screen has started. It then sends an Intent with action
 * a_2.ACTION_PUSH_RECEIVED, whose message bundle names the change, and waits on the server's
 * request log or on the screen's texts.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.push;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.academy.AcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.urbanairship.push.a_2;
import com.urbanairship.r;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Push on the folder and academy screens. */
public class PushJobTest extends BackendTest {

    @Test
    public void theFolderScreenEnablesPushAndAClientMessageBringsTheNewFolder() throws Exception {
        FolderActivity folder = (FolderActivity) SignedIn.signIn(server, app);
        r.a().m().a(false); // as the splash's onDestroy leaves it
        // Runs onStart again, so the folder screen's start handling meets push turned off.
        new Instrumentation().callActivityOnStart(folder);
        assertTrue(r.a().m().isPushEnabled());

        // Locks the store while the new client folder row is added.
        synchronized (server.store()) {
            // Both timestamps use the store's clock, so the row is as new as the server's own
            // time.
            long now = server.store().now();
            server.store().rows("clientfolder").put(new JSONObject().put("id", 777).put("_owner", SignedIn.EMAIL)
                    .put("name", "Pushed Customer").put("type", 1).put("description", "").put("tags", new JSONArray())
                    .put("client", new JSONObject()).put("versions", new JSONArray()).put("privatedocuments", new JSONArray())
                    .put("_created", now).put("_updated", now));
        }
        Bundle message = new Bundle();
        message.putString("message", "Client folder created");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(a_2.ACTION_PUSH_RECEIVED).putExtra(a_2.EXTRA_PUSH_MESSAGE_BUNDLE, message));

        // The pushed folder's name has to appear on the folder screen within 30000 ms.
        assertTrue(SignedIn.waitUntil(() -> AppRunner.visibleTexts(folder).contains("Pushed Customer"), 30000));
    }

    @Test
    public void theAcademyEnablesPushAndABlockMessageSyncsItsBlocks() {
        // A user with cvp 0 and d_academy 1 lands on the academy how-to screen.
        Activity howTo = SignedIn.signIn(server, app, "cvp", 0, "d_academy", 1);
        r.a().m().a(false);
        ((HowToAcademyActivity) howTo).onClick_HowToClose(null);
        // Closing the how-to screen leads to the academy, and starting it turns push on.
        assertTrue(app.settle() instanceof AcademyActivity);
        assertTrue(r.a().m().isPushEnabled());
        // Block requests counted before the push, so only a new one counts.
        int before = blockSyncs();

        Bundle message = new Bundle();
        message.putString("message", "Block updated");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(a_2.ACTION_PUSH_RECEIVED).putExtra(a_2.EXTRA_PUSH_MESSAGE_BUNDLE, message));

        assertTrue(SignedIn.waitUntil(() -> blockSyncs() > before, 20000));
    }

    private int blockSyncs() {
        // Counts every recorded request for a block path.
        return (int) server.store().requests.stream().filter(q -> q.startsWith("GET /api/block/")).count();
    }
}
