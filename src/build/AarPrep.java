import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Run by Maven (exec-maven-plugin, generate-sources) with the JDK's single-file launcher:
 *   java AarPrep.java <aarDir> <targetDir> <manifest> <appResDir> <frameworkApk> <stubDir> <appAssetsDir>
 * 1. every AAR in <aarDir>/main: classes.jar + libs/*.jar -> target/classes; the rest of <aarDir>/test -> target/test-classes
 * 2. every AAR res/ -> target/aar-res/NAME/res (aapt2-only <id name=".."/> rewritten for aapt1)
 * 3. stub "android" package with attrs newer than API 29 (aapt -x)
 * 4. target/AndroidManifest.xml = app manifest + <activity> elements of test AARs (what Gradle's merged
 *    unit-test manifest would hold); Robolectric reads it via test_config.properties
 * 5. aapt package: R.java for the app and every library with an R.txt -> target/generated-sources/r,
 *    resources and the app's assets -> target/resources.ap_
 */
public class AarPrep {
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=(\"[^\"]+\")\\s*/>");
    static final Pattern ACTIVITY = Pattern.compile("<activity\\b[^>]*?(/>|>.*?</activity>)", Pattern.DOTALL);

    public static void main(String[] a) throws Exception {
        Path aars = Paths.get(a[0]), target = Paths.get(a[1]), manifest = Paths.get(a[2]);
        Path appRes = Paths.get(a[3]), framework = Paths.get(a[4]), stubDir = Paths.get(a[5]);
        Path resOut = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        deleteTree(resOut); deleteTree(gen);
        Files.createDirectories(gen);
        List<String> resDirs = new ArrayList<>();
        StringBuilder testActivities = new StringBuilder();
        Set<String> extraPackages = new TreeSet<>();
        for (String scope : List.of("main", "test")) {
            Path classesOut = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Path dir = aars.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : files) {
                if (scope.equals("test") && Files.exists(aars.resolve("main").resolve(aar.getFileName()))) continue;
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                boolean hasRes = false, hasSymbols = false; String pkg = null;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, classesOut); }
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = resOut.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            if (n.startsWith("res/values") && n.endsWith(".xml")) {
                                String xml = new String(bytes, StandardCharsets.UTF_8);
                                bytes = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=$1/>").getBytes(StandardCharsets.UTF_8);
                            }
                            Files.write(out, bytes);
                            hasRes = true;
                        } else if (n.equals("AndroidManifest.xml")) {
                            String xml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                            Matcher m = PKG.matcher(xml);
                            if (m.find()) pkg = m.group(1);
                            // mini manifest merge: <activity> entries of test AARs (e.g. ui-test-manifest's ComponentActivity)
                            if (scope.equals("test")) for (Matcher am = ACTIVITY.matcher(xml); am.find(); ) testActivities.append("        ").append(am.group()).append('\n');
                        } else if (n.equals("R.txt")) {
                            hasSymbols = zip.getInputStream(e).readAllBytes().length > 0;
                        }
                    }
                }
                if (hasRes) resDirs.add(resOut.resolve(name).resolve("res").toString());
                if (hasSymbols && pkg != null) extraPackages.add(pkg);
            }
        }
        String app = Files.readString(manifest);
        Path merged = target.resolve("AndroidManifest.xml");
        Files.writeString(merged, app.replace("</application>", testActivities + "    </application>"));
        // stub framework package for attributes the API 29 framework-res.apk lacks
        Path stubApk = target.resolve("android-stub.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", stubDir.resolve("AndroidManifest.xml").toString(),
                "-S", stubDir.resolve("res").toString(), "-F", stubApk.toString()));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", framework.toString(), "-I", stubApk.toString(),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(), "-S", appRes.toString(), "-A", a[6]));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages));
        run(cmd);
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                // aapt1 warns once per lookup that the stub's attr index lies beyond the API 29 table: harmless
                .filter(l -> !l.contains("beyond type entryCount") && !l.contains("entry count inconsistent"))
                .collect(Collectors.toList());
        int rc = p.waitFor();
        out.forEach(System.out::println);
        if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
