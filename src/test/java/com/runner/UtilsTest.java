/*
 * Covers Utils actions and activity results from the page's side. Each test makes exec calls with
 * JSON-array arguments, then checks page(), dialogs, notifications, started activities or
 * Bluetooth shadows. Results that arrive later, such as dialog answers and activity results, are
 * read only after idle() has let the posted page calls run. page() holds only the calls made since
 * it was last read.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.view.View;
import android.webkit.WebView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class UtilsTest extends AppHarness {

    @Test
    public void preferencesAreStoredReadJoinedAndCleared() {
        // Each call adds a value under the notas name. getallpreferences joins them with "@@@" in
        // no fixed order, which is why both orders are accepted.
        exec("Utils", "createsharedpreferences", "[\"notas\",\"a\"]");
        exec("Utils", "createsharedpreferences", "[\"notas\",\"b\"]");
        String all = exec("Utils", "getallpreferences", "[\"notas\"]");
        assertTrue(all, all.equals("a@@@b") || all.equals("b@@@a"));
        exec("Utils", "clearpreferences", "[\"notas\"]");
        // Once cleared, the join is the empty string.
        assertEquals("", exec("Utils", "getallpreferences", "[\"notas\"]"));
    }

    @Test
    public void dialogsShowAndSendTheAnswerToTheRule() {
        exec("Utils", "showAlert", "[\"Aviso\",\"Mensagem\"]");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", shadowOf(alert).getTitle().toString());
        assertEquals("Mensagem", shadowOf(alert).getMessage().toString());

        // The arguments are type, title, message, rule, params and form. The call targets
        // app.currentForm, not the form passed in.
        exec("Utils", "confirmshow", "[\"C\",\"Título\",\"Pergunta\",\"regra\",[\"\",\"x\"],\"form\"]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A positive answer puts "1" first, so the params ["", "x"] arrive as ["1", "x"].
        assertEquals(Collections.singletonList("javascript:execFuncOnTarget({\"winTarget\":\"" + app.currentForm + "\",\"funName\":\"regra\",\"funArgs\":[\"1\",\"x\"]})"), page());

        exec("Utils", "confirmshow", "[\"C\",\"Título\",\"Pergunta\",\"regra\",null,\"form\"]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // A negative answer also sends exactly one call.
        assertEquals(1, page().size());

        exec("Utils", "confirmshow", "[\"C\",\"Título\",\"Pergunta\",\"regra\",null,\"form\"]");
        // Dismissing without a button sends "0", and with null params that is the only argument.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertTrue(page().get(0).contains("\"funName\":\"regra\",\"funArgs\":[\"0\"]"));

        exec("Utils", "confirmshow", "[\"C\",\"Título\",\"Pergunta\",\"regra\",[],\"form\"]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An empty params array gives just ["1"].
        assertTrue(page().get(0).contains("\"funName\":\"regra\",\"funArgs\":[\"1\"]"));
    }

    @Test
    public void notificationIsPostedAndItsRuleRunsWhenTheAppReopens() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The last argument, 7, is the notification id looked up below.
        exec("Utils", "createNotification", "[\"regra\",[\"a\"],\"Título\",\"Texto\",true,false,7]");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Título", notification.extras.getString(Notification.EXTRA_TITLE));

        controller.pause().stop();
        // Reopening the app with the notification's saved content intent runs the rule with its
        // params once the app resumes.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        controller.restart().start().resume();
        idle();
        assertTrue(page().contains("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000000}\",\"funName\":\"regra\",\"funArgs\":[\"a\"]})"));
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        assertEquals("1.0", exec("Utils", "getAppVersion", "[]"));
        assertEquals("com.redevendafacilmobile.android", exec("Utils", "getPackageName", "[]"));
        JSONObject device = new JSONObject(exec("Utils", "getDeviceInfo", "[]"));
        assertEquals("1.0", device.getString("App Version"));
        assertEquals(Build.MANUFACTURER, device.getString("Device Manufacturer"));
        assertEquals(Build.MODEL, device.getString("Device Model"));
        assertEquals(Build.VERSION.RELEASE, device.getString("OS Version"));
        assertEquals("false", exec("Utils", "isInBackground", "[]"));
        controller.pause().stop();
        // isInBackground turns "true" once the activity is paused and stopped.
        assertEquals("true", exec("Utils", "isInBackground", "[]"));
    }

    @Test
    public void bluetoothPrinterGetsTheText() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Impressora");
        shadowOf(printer).setUuids(new ParcelUuid[] { ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB") });
        // The adapter Utils took when its class was loaded.
        Field adapter = Utils.class.getDeclaredField("btAdapter");
        adapter.setAccessible(true);
        // get(null) reads the static field, and the printer must be bonded on that adapter for
        // printTextBT to find it by name.
        shadowOf((BluetoothAdapter) adapter.get(null)).setBondedDevices(Collections.singleton(printer));

        // The arguments are the printer's name and the text to print.
        exec("Utils", "printTextBT", "[\"Impressora\",\"Olá\"]");
        Field field = Utils.class.getDeclaredField("btSocket");
        field.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) field.get(service("Utils"));
        assertTrue(socket.isConnected());
        // The buffer is sized to the text's bytes in the default charset, the same encoding the
        // check decodes with.
        byte[] sent = new byte["Olá".getBytes().length];
        shadowOf(socket).getOutputStreamSink().read(sent);
        assertEquals("Olá", new String(sent));

        exec("Utils", "disconnectBt", "[]");
        assertFalse(socket.isConnected());
        // disconnectBt closes the socket and clears the field on the Utils instance.
        assertNull(field.get(service("Utils")));
    }

    @Test
    public void windowAndAppControl() {
        exec("Utils", "OpenUrlOnNewTab", "[\"https://example.com\"]");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.com", tab.getDataString());
        // The session extra shows that the URL opens as a Custom Tab rather than through a plain
        // view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        exec("Utils", "appBringToFront", "[]");
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.class.getName(), front.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, front.getFlags());

        exec("Utils", "SetHardwareAccelerated", "[false]");
        // Passing false switches the WebView to a software layer.
        assertEquals(View.LAYER_TYPE_SOFTWARE, app.appView.getLayerType());
    }

    @Test
    public void cardScanSendsTheCardOrTheError() throws Exception {
        exec("CameraUtils", "scanCard", "[\"alvo\",\"cartao\",[\"\"],\"semCartao\",[\"\"]]");
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(Consts.SCAN_REQUEST, scan.requestCode);

        CreditCard card = new CreditCard();
        card.cardNumber = "4111111111111111";
        card.expiryMonth = 12;
        card.expiryYear = 2030;
        card.cvv = "123";
        card.cardholderName = "ANA SOUZA";
        shadowOf(activity).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        idle();
        // The regex strips the javascript:execFuncOnTarget( ) wrapper so the call's JSON can be
        // parsed.
        JSONObject sent = new JSONObject(page().get(0).replaceAll("^javascript:execFuncOnTarget\\((.*)\\)$", "$1"));
        assertEquals("cartao", sent.getString("funName"));
        // The card arrives as a JSON string inside funArgs, hence the second parse.
        JSONObject json = new JSONObject(sent.getJSONArray("funArgs").getString(0));
        assertEquals("4111111111111111", json.getString("number"));
        assertEquals("ANA SOUZA", json.getString("name"));
        // Month and year join as MM/YYYY, so 12 and 2030 give "12/2030".
        assertEquals("12/2030", json.getString("expiryDate"));
        assertEquals("123", json.getString("cvv"));
        assertTrue(json.getString("numberMask").endsWith("1111"));

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled scan calls the error rule with "{}".
        assertTrue(page().get(0).contains("\"funName\":\"semCartao\",\"funArgs\":[\"{}\"]"));
    }

    @Test
    public void speechBarcodeAndCancelResults() throws Exception {
        // The speech result reads its target and rule from app.Extra, and only the first
        // recognised phrase is sent.
        app.Extra.put("winTarget", "alvo").put("onSuccess", "falou").put("onSuccessParams", new JSONArray());
        activity.onActivityResult(Consts.REQ_CODE_SPEECH_INPUT, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList("bom dia", "bom"))));
        app.FormReference = "form";
        // Barcode results use the static FormReference and BarcodeFuncSucess instead of app.Extra.
        app.BarcodeFuncSucess = "lido";
        activity.onActivityResult(Consts.BARCODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7891234567895"));
        // A cancelled result sends nothing to the page and shows the "Cancelado" toast.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList(
                "javascript:execFuncOnTarget({\"winTarget\":\"alvo\",\"funName\":\"falou\",\"funArgs\":[\"bom dia\"]})",
                "javascript:execFuncOnTarget({\"winTarget\":\"form\",\"funName\":\"lido\",\"funArgs\":[\"7891234567895\"]})"), page());
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithoutHistoryClosesTheAppAndTheSecondScreenLoadsItsUrl() {
        app.goBack();
        idle();
        // With no history to go back to, the page is told to close the app.
        assertEquals("javascript:closeApp();", page().get(0));

        app.executeReturnToWeb("guid", "fn", "arg");
        idle();
        // The three values are joined with commas into one quoted string.
        assertEquals("javascript:executeRequestReturn(\"guid,fn,arg\")", page().get(0));

        Intent second = new Intent(activity, RunnerWebviewClient.class).putExtra("url", "https://example.com");
        RunnerWebviewClient screen = Robolectric.buildActivity(RunnerWebviewClient.class, second).setup().get();
        WebView view = screen.findViewById(app.getResource("id", "webview1"));
        // The second screen loads the url extra it was started with into its webview1.
        assertEquals("https://example.com", shadowOf(view).getLastLoadedUrl());
    }
}
