/*
 * Runs actions picked by name in execute: taking or picking images and scanning a payment card.
 * Each one ends in startActivityForResult on the shared contexto cast to Activity, so results
 * arrive in that activity's onActivityResult, not here. Before any camera or gallery intent,
 * checkCameraPermission and checkStoragePermission store their outcome in Consts.isCamera and
 * Consts.isStorage. When a permission is missing, the check issues a request and nothing is
 * launched in that call. Callback names, quality, target form and the capture URI go into static
 * fields of app, and execute always returns null.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.card.payment.CardIOActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Inherits from app, whose contexto, Extra and other static members it reads and writes, sometimes
 * without qualification.
 */
public class CameraUtils extends app {

    /**
     * Set only by the open action and read again inside the dialog click handlers, so a tap uses
     * the value from the most recent open call.
     */
    private static boolean isMultiple;

    /**
     * Storage permissions asked for below API 33; permissions() picks between this pair and the
     * next.
     */
    public static String[] storage_permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    /**
     * Media read permissions requested from API 33 (TIRAMISU) onward instead of the pair above.
     */
    public static String[] storage_permissions_33 = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };

    /**
     * Every action reads args[1] and args[3] first, so fewer than four elements throws
     * JSONException before anything is launched. The open action also needs args[4] and args[5],
     * and scanCard needs args[4]. An unknown action only records the Extra entries.
     */
    public Object execute(String action, JSONArray args) throws JSONException {


        // Stores the service, action and full argument list in app.Extra before any permission
        // check runs.
        app.Extra.put("service","CameraUtils");
        app.Extra.put("acaoPermission",action);
        app.Extra.put("parametrosdoFluxoPermission",args.toString());
        app.Extra.put("fluxodeerroPermission",args.get(1).toString());

        // Default form reference for every action; scanCard replaces it with args[0].
        app.FormReference = args.get(3).toString();

        if (action.equals("open")) {
            String success = args.get(0).toString();
            String error = args.get(1).toString();
            // Falls back to 100 when args[2] is not an integer text, e.g. "high" or "85.5"; values
            // are not clamped, so "250" stays 250.
            int imageQuality = 100;

            try {
                imageQuality = Integer.parseInt(args.get(2).toString());
            }catch (Exception e){
                imageQuality = 100;
            }

            // A JSON null here becomes the text "null" through toString, so null, undefined and
            // "0" all mean ask the user, "1" means camera and "2" means gallery; any other value
            // launches nothing.
            String allowEdit = args.get(4).toString();

            app.Camsucess = success;
            app.Camfail = error;
            app.imageQuality = imageQuality;
            app.FormReference = args.get(3).toString();

            // getBoolean accepts a boolean or the text true/false and throws otherwise.
            isMultiple = args.getBoolean(5);



            if( (allowEdit.equals("null")) ||  (allowEdit.equals("undefined")) ||  (allowEdit.equals("0"))  ){

                // Storage is checked only once the camera is granted, and only while the cached
                // flag is false, so a true flag from an earlier call skips the re-check. If a
                // request is issued, the condition below fails and no dialog is shown in this
                // call.
                checkCameraPermission();
                if( Consts.isCamera  & (!Consts. isStorage)){
                    checkStoragePermission();
                }

                if( Consts.isCamera  &  Consts. isStorage){
                    selectImage();
                }

            }
            else if( allowEdit.equals("1"))  {

                checkCameraPermission();
                if( Consts.isCamera  & (!Consts. isStorage)){
                    checkStoragePermission();
                }
                if( Consts.isCamera  &  Consts. isStorage){

                    // The name is "IMG_", then the 15-character yyyyMMdd_HHmmss stamp in the
                    // default time zone, then "_.jpg"; two captures in the same second get the
                    // same name.
                    DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = new Date();
                    String fileName = "IMG_" + df.format(date) + "_";

                    app.nomeImagem = fileName + ".jpg";
                    // nomeImagem here is the static field just assigned through app.
                    File photo = getOutputMediaFile(nomeImagem);

                    // The authority is the package name, so a FileProvider must be declared with
                    // that authority and with paths that cover the folder getOutputMediaFile
                    // picks.
                    app.initialURI = FileProvider.getUriForFile(app.contexto,
                            app.contexto.getPackageName(),
                            photo);

                    // Start ActivityForResult
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera writes the full image to initialURI instead of
                    // returning a thumbnail; isMultiple only picks request code 166 over 16.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, app.initialURI);

                    ((Activity) contexto).startActivityForResult(takePictureIntent, isMultiple ? Consts.CAMERA_CAPTURE_MULTIPLE: Consts.CAMERA_CAPTURE);

                }

            }
            else if (allowEdit.equals("2"))
            {
                // Gallery access needs storage only; the camera permission is not checked on this
                // branch.
                checkStoragePermission();
                if( Consts. isStorage){

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The request code, 447 or 17, is what tells a multiple pick from a single one
                    // in the result.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
                    intent.setType("image/*");
                    ((Activity) contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar imagem..."), isMultiple ? Consts.FILE_SELECT_MULTIPLE_IMAGE_CODE: Consts.FILE_SELECT_IMAGE_CODE);

                }


            }

        }
        else if (action.equals("sendImage"))
        {

            try {

                // Success callback arguments are an empty string, then args[1], then args[0], in
                // that order.
                app.IntentFormGuid = app.mainForm;
                app.IntentOnSuccess = "CameraImageFromField";
                app.IntentOnSuccessArgs = new JSONArray();
                app.IntentOnSuccessArgs.put("");
                app.IntentOnSuccessArgs.put(args.get(1).toString());
                app.IntentOnSuccessArgs.put(args.get(0).toString());

                // Exceptions from building these arguments or from sendImage are only logged under
                // tag MakerMobile, and execute still returns null.
                sendImage();

            }catch (Exception e){
                Log.d("MakerMobile","Erro ao tentar obter imagem para o campo");
            }

        }
        else if (action.equals("scanCard")) {

            // Error flow for scanCard comes from args[3] and replaces the args[1] value stored
            // above.
            app.Extra.put("fluxodeerroPermission",args.get(3).toString());

            app.FormReference = args.get(0).toString();
            app.Extra.put("winTarget",args.get(0).toString());
            app.Extra.put("onSuccess",args.get(1).toString());
            // The Params entries keep the raw JSON values of args[2] and args[4] rather than their
            // text.
            app.Extra.put("onSuccessParams",args.get(2));
            app.Extra.put("onError",args.get(3).toString());
            app.Extra.put("onErrorParams",args.get(4));

            openCardReader();

        }

        return null;
    }

    /**
     * Launches the camera without EXTRA_OUTPUT, so the result carries only a small bitmap in its
     * data extra, under the same code 16 as a full capture; no permission is checked.
     */
    public void  open() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ((Activity) contexto).startActivityForResult(takePictureIntent, Consts.CAMERA_CAPTURE);

    }

    /**
     * Offers camera or gallery, then builds the same intents as the "1" and "2" branches of
     * execute, including the multiple-selection request codes.
     */
    private void selectImage() {

        final CharSequence[] items = { "Câmera", "Galeria"};
        AlertDialog.Builder builder = new AlertDialog.Builder(app.contexto);
        builder.setTitle("Obter Imagem");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The choice is made by comparing the tapped label, so this text and the items
                // entry must stay identical.
                if (items[item].equals("Câmera")) {

                    DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = new Date();
                    String fileName = "IMG_" + df.format(date) + "_";

                    app.nomeImagem = fileName + ".jpg";
                    File photo = getOutputMediaFile(nomeImagem);

                    app.initialURI = FileProvider.getUriForFile(app.contexto,
                            app.contexto.getPackageName(),
                            photo);

                    // Start ActivityForResult
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, app.initialURI);

                    ((Activity) contexto).startActivityForResult(takePictureIntent, isMultiple ? Consts.CAMERA_CAPTURE_MULTIPLE: Consts.CAMERA_CAPTURE);
                }
                else {


                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
                    intent.setType("image/*");
                    ((Activity) contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar imagem..."), isMultiple ? Consts.FILE_SELECT_MULTIPLE_IMAGE_CODE: Consts.FILE_SELECT_IMAGE_CODE);
                }
            }
        });
        builder.show();
    }

    /**
     * Chooser for filling a form field: it sets the error flow to console.log and uses the same
     * camera-then-storage gating as execute. It then uses request codes 19 and 20, with single
     * selection only. If a permission is missing, it returns after issuing the request and shows
     * nothing.
     */
    public void sendImage() throws Exception {

        app.Extra.put("fluxodeerroPermission","console.log");

        checkCameraPermission();
        if( Consts.isCamera  & (!Consts. isStorage)){
            checkStoragePermission();
        }

        if( Consts.isCamera  &  Consts. isStorage) {

            final CharSequence[] items = {"Câmera", "Galeria"};
            AlertDialog.Builder builder = new AlertDialog.Builder(app.contexto);
            builder.setTitle("Obter Imagem");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (items[item].equals("Câmera")) {

                        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        Date date = new Date();
                        String fileName = "IMG_" + df.format(date) + "_";

                        app.nomeImagem = fileName + ".jpg";
                        File photo = getOutputMediaFile(nomeImagem);

                        app.initialURI = FileProvider.getUriForFile(app.contexto,
                            app.contexto.getPackageName(),
                            photo);

                        // Start ActivityForResult
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, app.initialURI);


                        ((Activity) contexto).startActivityForResult(takePictureIntent,Consts. CAMERA_IMAGEM_FROM_FIELD);
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        ((Activity) contexto).startActivityForResult(Intent.createChooser(intent, "Selecionar..."),Consts. CAMERA_IMAGEM_FROM_FIELD_GALERY);
                    }
                }
            });
            builder.show();
        }


    }

    /**
     * Returns a file in a public Pictures subfolder named after the activity title. If that folder
     * can neither be found nor created (as with scoped storage), the app's own Pictures folder
     * takes its place.
     */
    protected static File getOutputMediaFile(String nomeImagem) {


        // The cast requires contexto to be an app instance.
        String destinationimagem = ((app)contexto).getTitle().toString();

        // Take the instance of the external storage directory
        File mediaStorageDir
                = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), destinationimagem);


        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // getExternalFilesDir can return null when external storage is unavailable, and a null
            // parent makes this File resolve destinationimagem as a relative path.
            mediaStorageDir = new File(contexto.getExternalFilesDir(Environment.DIRECTORY_PICTURES), destinationimagem);
            mediaStorageDir.mkdirs();
        }

        return new File(mediaStorageDir.getPath() + File.separator + nomeImagem);

    }


    /**
     * Starts the card scanner with manual entry disabled; expiry, cardholder name and CVV are
     * required, postal code is not, and the locale is pt_BR. No permission check comes first, and
     * the result arrives under code 558.
     */
    private void openCardReader()  throws JSONException {

        final Intent scanIntent = new Intent(app.contexto, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_NO_CAMERA, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, "pt_BR");
        ((Activity) contexto).startActivityForResult(scanIntent, Consts.SCAN_REQUEST);


    }

    /**
     * Checks CAMERA at call time and caches the answer in Consts.isCamera. When it is not granted,
     * it asks through the inherited requestPermissions with label camera and code 100, and returns
     * false whatever the request's outcome.
     */
    public static boolean checkCameraPermission() {

        int cameraPermissionState = ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA);
        // True simply means not granted; no rationale query is made.
        boolean shouldProvideRationale = cameraPermissionState != PackageManager.PERMISSION_GRANTED;

        if (shouldProvideRationale){
                requestPermissions(new String[] {Manifest.permission.CAMERA}, "camera",
                        Consts.PERMISSIONS_REQUEST_CAMERA);
                Consts.isCamera = false;
                return false;

        }else {
                    Consts.isCamera = true;
                    return true;
        }

    }

    public static boolean checkStoragePermission() {

        boolean shouldProvideRationale = false;
        int permissionState;

        // One denied permission marks the whole set for request. For example, on API 33 with
        // images granted but video denied, both are requested again and false is returned.
        for (String permission : permissions()) {
            permissionState = ContextCompat.checkSelfPermission(contexto, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                shouldProvideRationale = true;
            }
        }

        if (shouldProvideRationale){
            requestPermissions(permissions(), "storage",
                    Consts.PERMISSIONS_REQUEST_STORAGE);
            Consts.isStorage = false;
            return false;

        }else {
            Consts.isStorage = true;
            return true;
        }

    }

    public static String[] permissions(){
        // API 33 and above get the media permissions; older versions get the external-storage
        // pair.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?   storage_permissions_33:storage_permissions;
    }

}
