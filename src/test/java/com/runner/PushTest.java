/*
 * Checks PushPlugin's token lifecycle and how push intents reach the page as showPushMessage
 * calls. Tokens are taken from the recebeToken call the app sends. Push handling is observed after
 * the main looper is advanced ten seconds, so delayed page calls have run.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppHarness {

    /**
     * Registers, then returns the token passed to the recebeToken rule; the test fails if that
     * call has any other shape.
     */
    private static String register() {
        exec("PushPlugin", "register", "[\"alvo\",\"recebeToken\"]");
        String call = page().get(0);
        String prefix = "javascript:execFuncOnTarget({\"winTarget\":\"alvo\",\"funName\":\"recebeToken\",\"funArgs\":[\"";
        assertTrue(call, call.startsWith(prefix));
        // The token is the text from the end of the prefix up to the next double quote.
        return call.substring(prefix.length(), call.indexOf('"', prefix.length()));
    }

    @Test
    public void registerSendsTheTokenThatUnregisterDeletes() {
        String token = register();
        assertTrue(token.length() > 0);
        assertEquals(token, exec("PushPlugin", "getPushId", "[]"));

        // unregister empties the stored id, and a later register yields a different token.
        exec("PushPlugin", "unregister", "[\"\"]");
        assertEquals("", exec("PushPlugin", "getPushId", "[]"));
        assertNotEquals(token, register());
    }

    @Test
    public void aPushOpeningTheAppShowsItsMessage() {
        // title, message and params become titulo, mensagem and extras, with params parsed into a
        // JSON object.
        Intent push = new Intent().setPackage(activity.getPackageName())
                .putExtra("title", "Oferta").putExtra("message", "Nova promoção").putExtra("params", "{\"id\":7}");
        controller.newIntent(push);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page().contains("javascript:showPushMessage({\"titulo\":\"Oferta\",\"mensagem\":\"Nova promoção\",\"extras\":{\"id\":7}})"));

        // An intent flagged MakerMobileNotification shows no push message.
        controller.newIntent(new Intent().setPackage(activity.getPackageName()).putExtra("MakerMobileNotification", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page().toString(), page().stream().noneMatch(url -> url.contains("showPushMessage")));

        // A push that starts the app is shown once, not again on each later resume.
        ActivityController<app> launched = Robolectric.buildActivity(app.class, new Intent(push)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, page().stream().filter(url -> url.contains("showPushMessage")).count());
        launched.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page().stream().noneMatch(url -> url.contains("showPushMessage")));
    }
}
