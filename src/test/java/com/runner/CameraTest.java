package com.runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class CameraTest extends AppHarness {

    /** The media store: content://fotos/NAME has the DATA column of the image NAME in the cache. */
    public static class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath() });
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A document provider: every document is named orcamento.pdf, has no file path and holds the bytes of files/documento. */
    public static class Documents extends Photos {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { OpenableColumns.DISPLAY_NAME.equals(projection[0]) ? "orcamento.pdf" : null });
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "documento"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void media() {
        Robolectric.setupContentProvider(Photos.class, "fotos");
    }

    private static void grantAll() {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private Uri photo(String name) throws Exception {
        jpeg(new File(activity.getCacheDir(), name));
        return Uri.parse("content://fotos/" + name);
    }

    /** The next activity started for a result, past the permission requests. */
    private IntentForResult started() {
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next.intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    private void answer(IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idle();
    }

    @Test
    public void cameraSingleAndMultipleSendTheCompressedPhoto() throws Exception {
        grantAll();
        exec("CameraUtils", "open", "[\"ok\",\"erro\",\"80\",\"form\",\"1\",false]");
        IntentForResult camera = started();
        assertEquals(Consts.CAMERA_CAPTURE, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        File file = jpeg(CameraUtils.getOutputMediaFile(app.nomeImagem));
        answer(camera, Activity.RESULT_OK, null);
        assertEquals("javascript:CameraImage(\"ok,erro,form," + file.getAbsolutePath() + "\")", page().get(0));
        assertTrue(file.length() > 0);

        exec("CameraUtils", "open", "[\"ok\",\"erro\",\"80\",\"form\",\"1\",true]");
        camera = started();
        assertEquals(Consts.CAMERA_CAPTURE_MULTIPLE, camera.requestCode);
        file = jpeg(CameraUtils.getOutputMediaFile(app.nomeImagem));
        answer(camera, Activity.RESULT_OK, null);
        assertTrue(page().get(0).contains("\"funName\":\"ok\",\"funArgs\":[[\"" + file.getAbsolutePath().replace("/", "\\/") + "\"]]"));
    }

    @Test
    public void cameraOpensWhenThePublicPicturesFolderCannotBeMade() throws Exception {
        grantAll();
        // The app's folder in the public Pictures folder leads nowhere, so it cannot be made.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getTitle().toString());
        Files.createSymbolicLink(folder.toPath(), new File(activity.getCacheDir(), "sumiu/fotos").toPath());
        exec("CameraUtils", "open", "[\"ok\",\"erro\",\"80\",\"form\",\"1\",false]");
        IntentForResult camera = started();
        File file = jpeg(CameraUtils.getOutputMediaFile(app.nomeImagem));
        answer(camera, Activity.RESULT_OK, null);
        assertEquals("javascript:CameraImage(\"ok,erro,form," + file.getAbsolutePath() + "\")", page().get(0));
    }

    @Test
    public void gallerySendsTheCopiesOfThePickedImages() throws Exception {
        grantAll();
        exec("CameraUtils", "open", "[\"ok\",\"erro\",\"80\",\"form\",\"2\",false]");
        IntentForResult gallery = started();
        assertEquals(Consts.FILE_SELECT_IMAGE_CODE, gallery.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        answer(gallery, Activity.RESULT_OK, new Intent().setData(photo("a.jpg")));
        String copy = CameraUtils.getOutputMediaFile("/MKR_a.jpg").getAbsolutePath();
        assertEquals("javascript:CameraImage(\"ok,erro,form," + copy + "\")", page().get(0));
        assertTrue(new File(copy).exists());

        exec("CameraUtils", "open", "[\"ok\",\"erro\",\"80\",\"form\",\"2\",true]");
        gallery = started();
        assertEquals(Consts.FILE_SELECT_MULTIPLE_IMAGE_CODE, gallery.requestCode);
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", photo("b.jpg"));
        clip.addItem(new ClipData.Item(photo("c.jpg")));
        picked.setClipData(clip);
        answer(gallery, Activity.RESULT_OK, picked);
        String sent = page().get(0);
        assertTrue(sent, sent.contains("MKR_b.jpg") && sent.contains("MKR_c.jpg") && sent.contains("\"funName\":\"ok\""));

        exec("CameraUtils", "open", "[\"ok\",\"erro\",\"80\",\"form\",\"2\",true]");
        answer(started(), Activity.RESULT_CANCELED, null);
        assertTrue(page().get(0).contains("\"funName\":\"erro\",\"funArgs\":[\"Operação Cancelada\"]"));

        // An image whose provider gives no file path is copied first.
        Robolectric.setupContentProvider(Documents.class, "outra.galeria");
        jpeg(new File(activity.getFilesDir(), "documento"));
        Uri other = Uri.parse("content://outra.galeria/imagem/1");
        activity.onActivityResult(Consts.FILE_SELECT_IMAGE_CODE, Activity.RESULT_OK, new Intent().setData(other));
        activity.onActivityResult(Consts.FILE_SELECT_MULTIPLE_IMAGE_CODE, Activity.RESULT_OK, new Intent().setData(other));
        idle();
        copy = CameraUtils.getOutputMediaFile("/MKR_orcamento.pdf").getAbsolutePath();
        List<String> copies = page();
        assertEquals("javascript:CameraImage(\"ok,erro,form," + copy + "\")", copies.get(0));
        assertTrue(copies.get(1).contains("\"funName\":\"ok\",\"funArgs\":[[\"" + copy.replace("/", "\\/") + "\"]]"));
    }

    @Test
    public void imageForAFieldFromCameraOrGallery() throws Exception {
        grantAll();
        exec("CameraUtils", "sendImage", "[\"campo\",\"form\",\"\",\"form\"]");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);
        IntentForResult camera = started();
        assertEquals(Consts.CAMERA_IMAGEM_FROM_FIELD, camera.requestCode);
        File file = jpeg(CameraUtils.getOutputMediaFile(app.nomeImagem));
        answer(camera, Activity.RESULT_OK, null);
        assertTrue(page().get(0).contains("\"funName\":\"CameraImageFromField\",\"funArgs\":[\"" + file.getAbsolutePath().replace("/", "\\/") + "\",\"form\",\"campo\"]"));

        exec("CameraUtils", "sendImage", "[\"campo\",\"form\",\"\",\"form\"]");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult gallery = started();
        assertEquals(Consts.CAMERA_IMAGEM_FROM_FIELD_GALERY, gallery.requestCode);
        answer(gallery, Activity.RESULT_OK, new Intent().setData(photo("d.jpg")));
        assertTrue(page().get(0).contains("d.jpg\",\"form\",\"campo\"]"));

        activity.onActivityResult(Consts.CAMERA_IMAGEM_FROM_FIELD_GALERY, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(page().isEmpty());
    }

    @Test
    public void filePickResultsSendThePaths() throws Exception {
        app.IntentFormGuid = "form";
        app.IntentOnSuccess = "arquivos";
        app.IntentOnFail = "falhou";
        app.IntentOnSuccessArgs = new org.json.JSONArray();
        app.IntentOnFailArgs = new org.json.JSONArray();
        Robolectric.setupContentProvider(Documents.class, "com.android.providers.downloads.documents");
        byte[] bytes = "orçamento".getBytes();
        Files.write(new File(activity.getFilesDir(), "documento").toPath(), bytes);
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/primary%3ADownload%2Forcamento.pdf");
        activity.onActivityResult(Consts.FILE_SELECT_CODE, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        File copy = new File(activity.getCacheDir(), "orcamento.pdf");
        assertTrue(page().get(0).contains("\"funName\":\"arquivos\",\"funArgs\":[\"" + copy.getPath().replace("/", "\\/") + "\"]"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", photo("f.jpg"));
        clip.addItem(new ClipData.Item(photo("g.jpg")));
        picked.setClipData(clip);
        activity.onActivityResult(Consts.FILE_SELECT_MULTIPLE_CODE, Activity.RESULT_OK, picked);
        idle();
        String sent = page().get(0);
        assertTrue(sent, sent.contains("f.jpg\",\"") && sent.contains("g.jpg\"]"));

        activity.onActivityResult(Consts.FILE_SELECT_CODE, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(page().get(0).contains("\"funName\":\"falhou\",\"funArgs\":[\"Operação cancelada\"]"));
    }

    @Test
    public void missingPermissionIsAskedThenSettingsOpenedAndTheActionRerun() {
        String open = "[\"ok\",\"erro\",\"80\",\"form\",\"1\",false]";
        exec("CameraUtils", "open", open);
        assertEquals(Consts.PERMISSIONS_REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        assertTrue(page().get(0).contains("\"winTarget\":\"form\",\"funName\":\"erro\",\"funArgs\":[]"));

        exec("CameraUtils", "open", open);
        exec("CameraUtils", "open", open);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissões Necessárias", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult settings = started();
        assertEquals(Consts.REQUEST_APP_SETTINGS, settings.requestCode);

        grantAll();
        answer(settings, Activity.RESULT_OK, null);
        assertEquals(Consts.CAMERA_CAPTURE, started().requestCode);
    }

    @Test
    public void openUrlViewsFilesThroughTheFileProviderAndWebAddressesAsGiven() throws Exception {
        File pdf = jpeg(new File(activity.getFilesDir(), "nota.pdf"));
        exec("Utils", "openUrl", "[\"" + pdf.getAbsolutePath() + "\"]");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.redevendafacilmobile.android/root" + pdf.getCanonicalPath(), view.getData().toString());
        assertNotNull(activity.getContentResolver().openInputStream(view.getData()));
        exec("Utils", "openUrl", "[\"file://" + pdf.getAbsolutePath() + "\"]");
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        exec("Utils", "openUrl", "[\"https://example.com/a.pdf\"]");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/a.pdf", view.getData().toString());
    }
}
