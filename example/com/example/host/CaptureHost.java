package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.tortavik.lens.camera.capture.CaptureCameraManager;
import com.tortavik.lens.camera.capture.CaptureFragment;
import com.tortavik.lens.helpers.FilesHelper;
import com.tortavik.lens.helpers.SessionHelper;
import com.tortavik.lens.helpers.models.DocumentUploadModel;
import com.tortavik.lens.helpers.preferences.Preferences;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import org.robolectric.shadows.ShadowActivity;
import standin.CameraStandIn;

/**
 * The start's part for the capture screen: what the camera sees (stubs/standin/CameraStandIn.java), the user's answer
 * to a permission request, a file picked in the system's photo picker or file chooser, and the screen's state (with
 * a copy of each session page under target/capture-pages/).
 */
final class CaptureHost {
    private final Application app;
    private final PrintStream out;
    /**
     * Null when no picker waits; a pick line then only prints a note.
     */
    private Intent pendingPick;

    CaptureHost(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    /** camera FILE|none: the image file in front of the lens. */
    void camera(String file) {
        String path = file.equals("none") ? null : new File(file).getAbsolutePath();
        if (path != null && !new File(path).isFile()) throw new IllegalArgumentException("no such image: " + file);
        CameraStandIn.setScene(path);
        out.println("  camera sees " + (path == null ? "nothing" : file));
    }

    /** permissions grant | deny PERMISSION...: answers the front activity's last permission request. */
    void permissions(Activity front, String[] words) {
        ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
        if (request == null) {
            out.println("  no permission request");
            return;
        }
        // "grant" grants every requested permission; "deny" with no names denies all of them;
        // "deny NAME..." denies only those names and grants the rest.
        boolean grant = words[1].equals("grant");
        String denied = words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length)) : "";
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Matching uses the short name after the last dot, padded with spaces so a name never
            // matches inside a longer one: for android.permission.CAMERA and
            // android.permission.RECORD_AUDIO with "deny CAMERA", " CAMERA " is found in " CAMERA
            // " so CAMERA is denied, while RECORD_AUDIO is granted.
            String name = names[i].substring(names[i].lastIndexOf('.') + 1);
            boolean granted = grant || !(denied.isEmpty() || (" " + denied + " ").contains(" " + name + " "));
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Also granted on the application, so later permission checks by the code see it; a
            // denied permission is not changed there.
            if (granted) shadowOf(app).grantPermissions(names[i]);
            answer.append(' ').append(name).append(granted ? "=granted" : "=denied");
        }
        out.println("  permissions:" + answer);
        // The request's own code goes back with the names in their requested order, so the results
        // line up with what was asked.
        front.onRequestPermissionsResult(request.requestCode, names, results);
    }

    /** Remembers an implicit intent (a picker) so that a later pick line can answer it. */
    void started(Intent intent) {
        pendingPick = intent;
    }

    /** pick FILE...|none: the user picks the FILEs (several: a multi-image picker's ClipData) in the picker last opened, or backs out. */
    void pick(Activity front, String[] words) {
        if (pendingPick == null) {
            out.println("  no picker open");
            return;
        }
        Intent result = null;
        // The first file is both the result's data and the clip's first item, and each further
        // file adds one clip item; "none" sends RESULT_CANCELED with no data.
        if (!words[1].equals("none")) {
            result = new Intent().setData(uri(words[1]));
            ClipData clip = ClipData.newRawUri(null, uri(words[1]));
            for (int i = 2; i < words.length; i++) clip.addItem(new ClipData.Item(uri(words[i])));
            result.setClipData(clip);
        }
        shadowOf(front).receiveResult(pendingPick, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // Cleared once answered, so the same picker cannot be answered twice.
        pendingPick = null;
        out.println("  picked " + String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
    }

    private static Uri uri(String file) {
        return Uri.fromFile(new File(file).getAbsoluteFile());
    }

    /** state capture: the camera, the page counter and the session's pages. */
    void state(Activity front) throws IOException {
        // Only a fragment activity is searched, and each capture fragment in it prints one line.
        if (front instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) front).getSupportFragmentManager().getFragments()) {
                if (!(fragment instanceof CaptureFragment)) continue;
                CaptureFragment capture = (CaptureFragment) fragment;
                CaptureCameraManager camera = capture.getCameraManager();
                out.println("  capture type " + capture.getDocumentTypeSelected() + ", torch " + (camera.isTorchOn() ? "on" : "off")
                        + ", zoom " + camera.getZoom() + "x, lens " + (camera.isFrontFacing() ? "front" : "back")
                        + ", processing " + (capture.getBinding().processingLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        }
        out.println("  pages counted " + new Preferences(app).getGalleryCounter());
        // Without session documents nothing more is printed after the counter.
        if (SessionHelper.INSTANCE.getSessionDocuments() == null) {
            out.println("  no session");
            return;
        }
        for (DocumentUploadModel document : SessionHelper.INSTANCE.getSessionDocuments()) {
            out.println("  session " + document.getSessionId() + " " + document.getDocumentType() + ", " + document.getFiles().size() + " page(s)");
            for (String name : document.getFiles()) {
                File page = FilesHelper.INSTANCE.getFileByName(app, name);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Only the image's size is read, not its pixels, to print its width and height.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(page.getPath(), bounds);
                // a copy to look at: target/capture-pages/NAME
                Path copy = Paths.get("target/capture-pages", name);
                Files.createDirectories(copy.getParent());
                // A page copied before under the same name is replaced.
                Files.copy(page.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
                out.println("    " + name + " " + bounds.outWidth + "x" + bounds.outHeight);
            }
        }
    }
}
