/*
 * Covers three paths that reach the page through activity callbacks rather than a direct return.
 * The first is fingerprint authentication in its own FingerprintUtils activity, the second is the
 * Google sign-in result handled by app.onActivityResult, and the third is a fragment that takes
 * part of the screen. Each test sets up the Android side with Robolectric shadows, then calls
 * idle() so the posted page calls have run before page() is read.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

public class FingerprintTest extends AppHarness {

    @Test
    public void fingerprintOutcomesGoToTheRules() {
        // authenticate only launches FingerprintUtils. The target and rule names travel in the
        // started intent, which is why that same intent is used to build the activity.
        exec("FingerprintUtils", "authenticate", "[\"alvo\",\"sucesso\",[\"\"],\"falha\",[\"\"]]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FingerprintUtils.class.getName(), started.getComponent().getClassName());

        // The shadow is configured before the activity is built, so the activity starts with
        // hardware detected and one enrolled fingerprint.
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Robolectric.buildActivity(FingerprintUtils.class, started).setup();
        fingerprints.authenticationFails();
        idle();
        assertTrue(page().get(0).contains("{\"winTarget\":\"alvo\",\"funName\":\"falha\",\"funArgs\":[\"Erro na autenticação.\"]}"));
        fingerprints.authenticationSucceeds();
        idle();
        assertTrue(page().get(0).contains("{\"winTarget\":\"alvo\",\"funName\":\"sucesso\",\"funArgs\":[\"Autenticado com sucesso!!\"]}"));
    }

    @Test
    public void googleSignInResultSendsTheUserOrTheError() throws Exception {
        // The sign-in result reads its target and rules from the static app.Extra, so they must be
        // in place before onActivityResult runs.
        app.Extra.put("winTarget", "alvo").put("onSuccess", "entrou").put("onSuccessParams", new JSONArray())
                .put("onError", "falhou").put("onErrorParams", new JSONArray());
        String claims = "{\"sub\":\"109\",\"name\":\"Ana Souza\",\"email\":\"ana@example.com\"}";
        // The token is laid out as a JWT: a header, then the claims in URL-safe unpadded Base64,
        // then a signature.
        String idToken = "e30." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".assinatura";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("109", idToken, "ana@example.com", "Ana Souza", null, null, null, 0L, "109", new java.util.HashSet<>());
        activity.onActivityResult(9001, -1, new Intent().putExtra("googleSignInAccount", account));
        idle();
        String sent = page().get(0);
        // The user JSON is sent as a string argument, so its quotes arrive escaped inside funArgs.
        assertTrue(sent, sent.contains("\"funName\":\"entrou\"") && sent.contains("\\\"uid\\\":\\\"109\\\"")
                && sent.contains("\\\"name\\\":\\\"Ana Souza\\\"") && sent.contains("ana@example.com"));

        activity.onActivityResult(9001, 0, new Intent());
        idle();
        assertTrue(page().get(0).contains("\"funName\":\"falhou\""));
    }

    @Test
    public void fragmentTakesItsShareOfTheScreenUntilBack() {
        app.fragmentCreator(activity, 40);
        idle();
        FrameLayout frame = activity.findViewById(app.getResource("id", "frame"));
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // This is integer arithmetic: a display 800 pixels tall gives 800 * 40 / 100 = 320 pixels
        // for the frame.
        assertEquals(Math.round(size.y * 40 / 100), frame.getLayoutParams().height);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getFragmentManager().findFragmentById(frame.getId()) instanceof MLUtils);

        // A full down-and-up pair pops the back stack and gives the frame its WRAP_CONTENT height
        // back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, frame.getLayoutParams().height);

        // With no fragment left, back is handed to the page as backbutton().
        activity.onBackPressed();
        idle();
        assertEquals("javascript:backbutton();", page().get(0));
    }
}
