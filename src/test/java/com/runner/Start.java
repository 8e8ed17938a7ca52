package com.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs activity app in its host and plays the page's side: the Bridge calls in the file named by
 * -Dcalls, one a line ("Service action [json args]"), run one by one on the main thread. Prints each
 * call's return, the URLs the app loads into the page, the dialogs shown and the activities
 * started. Not part of the default test run: mvn -q test -Dtest=Start -Dcalls=src/test/start/calls.txt
 */
public class Start extends AppHarness {

    @Test
    public void run() throws Exception {
        System.out.println("app iniciado");
        report(launchUrls, 0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/start/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.split("\\s+", 3);
            int dialogs = ShadowDialog.getShownDialogs().size();
            System.out.println("> " + line);
            System.out.println("  retorno: " + exec(call[0], call[1], call.length > 2 ? call[2] : "[]"));
            report(page(), dialogs);
        }
    }

    private void report(List<String> urls, int dialogsBefore) {
        for (String url : urls) {
            System.out.println("  página: " + url);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(dialogsBefore, dialogs.size())) {
            if (dialog instanceof AlertDialog) {
                System.out.println("  diálogo: " + shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                System.out.println("  diálogo: " + dialog);
            }
        }
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            System.out.println("  atividade: " + started.intent + (started.requestCode >= 0 ? " para o resultado " + started.requestCode : ""));
        }
    }
}
