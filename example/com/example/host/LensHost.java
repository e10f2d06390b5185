package com.example.host;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.tortavik.lens.helpers.AnalyticsEvent;
import com.tortavik.lens.helpers.AnalyticsHelper;
import com.tortavik.lens.helpers.AnalyticsParams;
import com.tortavik.lens.helpers.DocumentType;
import com.tortavik.lens.helpers.FilesHelper;
import com.tortavik.lens.helpers.TortavikLensHelper;
import com.tortavik.lens.helpers.TortavikLensSettings;
import com.tortavik.lens.helpers.UploadingProcessHelper;
import com.tortavik.lens.service.UploadDocumentsService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONObject;
import standin.LensServer;

/**
 * The start's part for the Lens core jobs: the Lens stand-in server (stubs/standin/LensServer.java) on 127.0.0.1
 * port {@link #PORT}, storing under target/lens-server; page files of the host's own, uploaded through
 * UploadDocumentsService's intent as a Lens screen would after a capture; analytics events logged as a Lens screen
 * logs them; and what Lens holds (state lens).
 */
final class LensHost {
    static final int PORT = 8790;
    /**
     * The path is relative, so it resolves against the process's working directory.
     */
    static final Path FOLDER = Paths.get("target/lens-server");

    private final Application app;
    private final PrintStream out;
    /**
     * Null until server() runs, and again after stop().
     */
    private LensServer server;

    LensHost(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    /** server lens API-KEY CLIENT-ID: (re)starts the stand-in with an empty folder. */
    void server(String apiKey, String clientId) throws IOException {
        // Ends any server this object already runs, so at most one is held at a time.
        stop();
        if (Files.exists(FOLDER)) {
            try (Stream<Path> walk = Files.walk(FOLDER)) {
                // Reverse order puts each path's contents before the path itself, so every
                // directory is already empty when it is deleted. FOLDER itself goes too. Return
                // values of File.delete are dropped.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // start() returns the server, and it is kept here so stop() can end it.
        server = new LensServer(PORT, FOLDER, apiKey, clientId).start();
        out.println("  lens server on 127.0.0.1:" + PORT + " storing under " + FOLDER);
    }

    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** upload {"sessionId", "pages", "documentType", "pdf"}: draws the pages and starts the upload service. */
    void upload(JSONObject args) throws Exception {
        String id = args.getString("sessionId");
        List<String> names = new ArrayList<>();
        // Pages are numbered from 1 and default to one page. A count of 0 or less draws nothing,
        // but the service is still started with an empty name list.
        for (int i = 1; i <= args.optInt("pages", 1); i++) {
            // For example, sessionId "s1" with pages 2 gives s1_page1.jpg and s1_page2.jpg.
            String name = id + "_page" + i + ".jpg";
            Bitmap page = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint ink = new Paint();
            ink.setColor(Color.BLACK);
            // Page i gets 3*i black bars, each 8 px tall and spaced 20 px apart from y=30. Page 2
            // therefore has 6 bars, the last at y 130..138, so the pages differ from one another.
            for (int line = 0; line < i * 3; line++) canvas.drawRect(20, 30 + line * 20, 220, 38 + line * 20, ink);
            // The file goes where FilesHelper.getFileByName puts this name, and the intent below
            // carries only the name.
            File file = FilesHelper.INSTANCE.getFileByName(app, name);
            try (FileOutputStream jpeg = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            }
            names.add(name);
            out.println("  page " + name + " " + file.length() + " bytes");
        }
        // documentType defaults to RECEIPT and must match a DocumentType constant exactly, or
        // valueOf throws. pdf defaults to false.
        app.startForegroundService(UploadDocumentsService.Companion.createUploadIntent(
                app, id, names, DocumentType.valueOf(args.optString("documentType", "RECEIPT")), args.optBoolean("pdf")));
    }

    /** analytics EVENT [PARAM VALUE] */
    void analytics(String[] words) {
        // words[0] is the command word. The event, and the param when given, must be exact enum
        // names. A missing param or value is passed as null, and a value is read only after a
        // param.
        AnalyticsHelper.INSTANCE.log(AnalyticsEvent.valueOf(words[1]), app,
                words.length > 2 ? AnalyticsParams.valueOf(words[2]) : null, words.length > 3 ? words[3] : null);
    }

    void state() throws IOException {
        TortavikLensSettings s = TortavikLensHelper.settings;
        out.println("  lens url " + TortavikLensHelper.INSTANCE.getCredentials().getUrl()
                + " user " + TortavikLensHelper.INSTANCE.getCredentials().getUsername());
        out.println("  lens settings autoCaptureIsOn=" + s.getAutoCaptureIsOn() + " galleryIsOn=" + s.getGalleryIsOn()
                + " zoomIsOn=" + s.getZoomIsOn() + " packageMaxScans=" + s.getPackageMaxScans()
                + " documentTypes=" + s.getDocumentTypes() + " cameraProcessingMode=" + s.getCameraProcessingMode()
                + " ocrViewWidth=" + s.getOcrViewWidth());
        List<String> queue = new ArrayList<>();
        // The queue is read only once the uploading helper reports it is initialized, so before
        // then it prints as [].
        if (TortavikLensHelper.INSTANCE.isUploadingProcessHelperInitialized())
            for (UploadingProcessHelper.ProcessData d : TortavikLensHelper.INSTANCE.getUploadingProcessHelper().getProcessDataList())
                queue.add(d.getPackageId() + " " + d.getFiles());
        out.println("  lens queue " + queue);
        if (Files.exists(FOLDER)) {
            try (Stream<Path> walk = Files.walk(FOLDER)) {
                // Sorting fixes the listing order, and paths are printed relative to FOLDER.
                walk.filter(Files::isRegularFile).sorted().forEach(p -> out.println("  lens server has " + FOLDER.relativize(p) + " " + p.toFile().length() + " bytes"));
            }
        }
    }
}
