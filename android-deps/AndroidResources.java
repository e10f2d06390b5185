import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Build step of the app module (run with `java AndroidResources.java APP_DIR AAR_DIR OUT_DIR`): Debian's aapt compiles
 * APP_DIR/src/main/res over every library's res into OUT_DIR/resources.ap_ and writes the app's own R classes
 * (the manifest's package and the other own packages) to OUT_DIR/generated-sources/r. A library's R class is not in
 * its classes.jar, so one R.java per library package is written from that library's R.txt names with the merged
 * table's ids, as Android's Gradle plugin does. The libraries' assets/ and APP_DIR/src/main/assets are merged into
 * OUT_DIR/assets, which aapt packs into the table's APK as into an app's. Last, Robolectric is pointed at the table
 * and the assets through com/android/tools/test_config.properties.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Own code's R packages besides the manifest's, and library packages whose R class is in the source tree. */
    static final List<String> OWN = List.of("com.tortavik.lens");
    static final Set<String> IN_SOURCES = Set.of("androidx.cardview");

    public static void main(String[] args) throws Exception {
        Path app = Paths.get(args[0]), aars = Paths.get(args[1]), out = Paths.get(args[2]);
        Path gen = out.resolve("generated-sources/r"), main = app.resolve("src/main");
        Files.createDirectories(gen);
        List<Path> libs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars)) { ds.forEach(libs::add); }
        Collections.sort(libs);
        Path assets = Files.createDirectories(out.resolve("assets"));
        for (Path lib : libs) copyTree(lib.resolve("assets"), assets);
        copyTree(main.resolve("assets"), assets);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK, "-J", gen.toString(),
                "-F", out.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", OWN),
                "--output-text-symbols", out.toString(), "-A", assets.toString(), "-S", main.resolve("res").toString()));
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // the merged table: "type name" -> the line's value
        Map<String, String[]> merged = new LinkedHashMap<>();
        for (String l : Files.readAllLines(out.resolve("R.txt"))) {
            String[] f = l.split(" ", 4);
            merged.put(f[1] + " " + f[2], f);
        }
        Map<String, Set<String>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt"), manifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            Matcher m = pkg.matcher(Files.readString(manifest));
            if (!m.find() || IN_SOURCES.contains(m.group(1))) continue;
            Set<String> names = byPackage.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] f = l.split(" ", 4);
                if (f.length >= 3) names.add(f[1] + " " + f[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) writeR(gen, e.getKey(), e.getValue(), merged);

        Path config = out.resolve("classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + main.resolve("AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + packageOf(main.resolve("AndroidManifest.xml"), pkg) + "\n");
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (java.util.stream.Stream<Path> walk = Files.walk(from)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                Path dest = to.resolve(from.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest, Pattern pkg) throws IOException {
        Matcher m = pkg.matcher(Files.readString(manifest));
        m.find();
        return m.group(1);
    }

    static void writeR(Path gen, String pack, Set<String> names, Map<String, String[]> merged) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String n : names) {
            String[] f = merged.get(n);
            // a framework attr that API 29 lacks (android:lStar) was dropped: its index is the library's own attr
            Matcher dropped = Pattern.compile("styleable (\\w+)_android_(\\w+)").matcher(n);
            if (f == null && dropped.matches() && merged.containsKey("styleable " + dropped.group(1) + "_" + dropped.group(2))) {
                String[] own = merged.get("styleable " + dropped.group(1) + "_" + dropped.group(2));
                f = new String[] {own[0], own[1], n.substring("styleable ".length()), own[3]};
            }
            if (f == null) continue;
            String decl = f[0].equals("int[]") ? "int[] " + f[2] + " = " + f[3].replace("{", "new int[] {")
                    : "int " + f[2] + " = " + f[3];
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static ").append(decl).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pack + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        Path file = gen.resolve(pack.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n").toString());
    }
}
