package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class PushTest extends AppHarness {

    private static String register() {
        exec("PushPlugin", "register", "[\"alvo\",\"recebeToken\"]");
        String call = page().get(0);
        String prefix = "javascript:execFuncOnTarget({\"winTarget\":\"alvo\",\"funName\":\"recebeToken\",\"funArgs\":[\"";
        assertTrue(call, call.startsWith(prefix));
        return call.substring(prefix.length(), call.indexOf('"', prefix.length()));
    }

    @Test
    public void registerSendsTheTokenThatUnregisterDeletes() {
        String token = register();
        assertTrue(token.length() > 0);
        assertEquals(token, exec("PushPlugin", "getPushId", "[]"));

        exec("PushPlugin", "unregister", "[\"\"]");
        assertEquals("", exec("PushPlugin", "getPushId", "[]"));
        assertNotEquals(token, register());
    }

    @Test
    public void aPushOpeningTheAppShowsItsMessage() {
        Intent push = new Intent().setPackage(activity.getPackageName())
                .putExtra("title", "Oferta").putExtra("message", "Nova promoção").putExtra("params", "{\"id\":7}");
        controller.newIntent(push);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page().contains("javascript:showPushMessage({\"titulo\":\"Oferta\",\"mensagem\":\"Nova promoção\",\"extras\":{\"id\":7}})"));

        controller.newIntent(new Intent().setPackage(activity.getPackageName()).putExtra("MakerMobileNotification", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page().toString(), page().stream().noneMatch(url -> url.contains("showPushMessage")));
    }
}
