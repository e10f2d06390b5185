import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (run with `java MergeAars.java AARS_FILE CLASSES_DIR AAR_DIR`): Maven puts no AAR on a class path, so
 * every AAR's classes.jar and libs/*.jar are merged into CLASSES_DIR, and its res/, assets/, AndroidManifest.xml and
 * R.txt go to AAR_DIR/NAME/ for the app module's resource step. Debian's aapt 10 predates some resource forms of
 * newer libraries; those are rewritten on the way to forms with the same meaning (see the rewrite methods).
 */
public class MergeAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]), aarDir = Paths.get(args[2]);
        Files.createDirectories(classes);
        for (String aar : Files.readString(Paths.get(args[0])).trim().split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) continue;
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path lib = aarDir.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                macros.clear();
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (!e.getName().startsWith("res/values")) continue;
                    Matcher m = MACRO.matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    m = PERCENT.matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    while (m.find()) macros.put("@dimen/" + m.group(1), "@fraction/" + m.group(1));
                }
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        if (n.startsWith("res/") && !keepResDir(n.split("/")[1])) continue;
                        Path to = lib.resolve(n);
                        Files.createDirectories(to.getParent());
                        byte[] b = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/") && n.endsWith(".xml")) b = rewrite(n, new String(b, "UTF-8")).getBytes("UTF-8");
                        Files.write(to, b);
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")) continue;
            Path to = classes.resolve(n);
            Files.createDirectories(to.getParent());
            Files.write(to, jar.readAllBytes());
        }
    }

    /** aapt 10 knows API levels up to 29: resource folders for later levels are left out. */
    static boolean keepResDir(String dir) {
        Matcher m = Pattern.compile("-v(\\d+)").matcher(dir);
        return !(m.find() && Integer.parseInt(m.group(1)) > 29);
    }

    static final Set<String> NEW_FRAMEWORK_ATTRS = Set.of("lStar", "fontVariationSettings", "ttcIndex",
            "windowSplashScreenAnimatedIcon", "windowSplashScreenBackground");

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern PERCENT = Pattern.compile("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>");
    static final Map<String, String> macros = new HashMap<>();

    static String rewrite(String path, String xml) {
        // aapt2 macros: inline them
        xml = MACRO.matcher(xml).replaceAll("");
        // and percentages kept in a dimen become a fraction (below), so are referred to as one
        for (Map.Entry<String, String> e : macros.entrySet()) {
            String from = e.getKey().startsWith("@") ? e.getKey() : "@macro/" + e.getKey();
            xml = xml.replace(from + "\"", e.getValue() + "\"").replace(from + "<", e.getValue() + "<");
        }
        if (path.startsWith("res/values")) {
            // <id name="x"/> in values -> <item type="id" name="x"/>
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // android: attributes redeclared in a declare-styleable take no format
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            // percentages in a dimen -> a fraction item
            xml = PERCENT.matcher(xml).replaceAll("<item type=\"fraction\" name=\"$1\">$2</item>");
            // an attribute named twice in one declare-styleable: once
            Matcher m = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL).matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                Set<String> seen = new HashSet<>();
                Matcher a = Pattern.compile("\\s*<attr name=\"([^\"]+)\"\\s*/>").matcher(m.group());
                StringBuilder body = new StringBuilder();
                while (a.find()) a.appendReplacement(body, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
                a.appendTail(body);
                m.appendReplacement(sb, Matcher.quoteReplacement(body.toString()));
            }
            m.appendTail(sb);
            xml = sb.toString();
            // framework attributes that API 29's framework-res lacks
            for (String a : NEW_FRAMEWORK_ATTRS) {
                xml = xml.replaceAll("\\s*<attr name=\"android:" + a + "\"\\s*/>", "");
                xml = xml.replaceAll("\\s*<item name=\"android:" + a + "\">[^<]*</item>", "");
            }
        } else {
            // a forward @id/x in a library layout -> @+id/x
            xml = xml.replaceAll("\"@id/", "\"@+id/");
            for (String a : NEW_FRAMEWORK_ATTRS) xml = xml.replaceAll("\\s+android:" + a + "=\"[^\"]*\"", "");
        }
        return xml;
    }
}
