/*
 * Reads two AAR lists from the build directory, unpacks each archive once into its own folder, and
 * collects resource folders and packages from the main ones to build a single aapt command. Two
 * markers keep the work incremental. A .done file marks each unpacked archive. An aapt.stamp file
 * holds the last command plus the newest input time, so a build with nothing changed skips both
 * steps. The properties file is rewritten on every run.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources (JDK only): unpacks the AAR libraries that Maven resolved, copies their
 * classes into the class folders, runs Debian's aapt over the app's and the libraries' resources to make the R classes
 * and the packaged resources, and writes Robolectric's test_config.properties.
 * Arguments: project dir, build dir, framework-res.apk, the app's extra R packages (colon separated).
 */
public class AndroidBuild {

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        String frameworkRes = args[2];
        // An archive in the full list that is not also in the main list counts as test-only.
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> allAars = readList(target.resolve("aars-all.txt"));
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path unpacked = Files.createDirectories(target.resolve("aars"));

        List<Path> resDirs = new ArrayList<>();
        // A LinkedHashSet drops duplicate packages and keeps the order given on the command line,
        // so the joined --extra-packages value stays the same between runs and the stamp check can
        // still match.
        Set<String> packages = new LinkedHashSet<>(Arrays.asList(args[3].split(":")));
        for (Path aar : allAars) {
            boolean main = mainAars.contains(aar);
            // Each archive gets a folder named after its file minus the .aar suffix, e.g.
            // lib-1.0.aar unpacks into aars/lib-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            // The .done marker is created only after every unzip succeeded, so an interrupted
            // unpack leaves no marker and is redone from the start next time.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(aar, dir);
                Path into = main ? classes : testClasses;
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), into);
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                        for (Path jar : jars) unzip(jar, into);
                    }
                }
                Files.createFile(dir.resolve(".done"));
            }
            // Test-only archives stop here, so their resources and R packages stay out of aapt.
            if (!main) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                try (var entries = Files.list(res)) {
                    // An empty res folder is left off, so it adds no -S argument to the command.
                    if (entries.findAny().isPresent()) resDirs.add(res);
                }
            }
            Path rtxt = dir.resolve("R.txt");
            // A non-empty R.txt marks a library with resources of its own; its manifest package
            // joins the extra packages so aapt also writes an R class in that package.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        // The assets folder is created when missing so the -A argument always names an existing
        // directory.
        Path assets = Files.createDirectories(base.resolve("src/main/assets"));
        // The fonts the code loads are copies of fonts the machine has (Debian's fonts-dejavu-core), under their names.
        String[][] fonts = {{"Montserrat-Regular.ttf", "DejaVuSans.ttf"}, {"Montserrat-SemiBold.ttf", "DejaVuSans-Bold.ttf"}};
        for (String[] font : fonts) {
            // A font is copied only when absent, so a file already in assets is kept; a missing
            // system font makes Files.copy throw and fails the build.
            if (!Files.exists(assets.resolve(font[0]))) Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", font[1]), assets.resolve(font[0]));
        }
        Path rOut = Files.createDirectories(target.resolve("generated-sources/r"));
        Path apk = target.resolve("resources.ap_");

        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", frameworkRes, "-A", assets.toString(),
                "-J", rOut.toString(), "-F", apk.toString(), "--extra-packages", String.join(":", packages)));
        // aapt lets the leftmost -S folder win when two define the same resource, so the app's own
        // res goes first and overrides the libraries'.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }

        // Newest modification time in milliseconds across the app res tree, the manifest and the
        // assets tree; a missing folder contributes 0.
        long newest = Math.max(newest(appRes), Math.max(Files.getLastModifiedTime(manifest).toMillis(), newest(assets)));
        Path stamp = target.resolve("aapt.stamp");
        // The key changes when any argument changes, including a library added or swapped (its -S
        // path differs), or when any tracked input gets newer.
        String key = String.join(" ", cmd) + " " + newest;
        // aapt runs when there is no stamp, the stored key differs, or the packaged resources file
        // is gone.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(key) || !Files.exists(apk)) {
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
            // The stamp is written only after aapt exits with 0, so a failed run is retried on the
            // next build.
            Files.writeString(stamp, key);
        }

        Path config = Files.createDirectories(target.resolve("generated-test-resources/com/android/tools"));
        Properties props = new Properties();
        // Paths are stored absolute so they resolve whatever the working directory of the test run
        // is.
        props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
        props.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_custom_package", manifestPackage(manifest));
        try (Writer w = Files.newBufferedWriter(config.resolve("test_config.properties"))) {
            props.store(w, null);
        }
    }

    /**
     * Splits the file on the platform path separator (':' on Unix); a missing file gives an empty
     * list and empty pieces are skipped, e.g. a.aar:b.aar plus a trailing newline gives [a.aar,
     * b.aar].
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isEmpty()) list.add(Paths.get(s));
        }
        return list;
    }

    /**
     * Takes the text between the first package=" and the next quote by plain text search; the 9
     * skipped characters are the length of package=", so package="a.b" gives a.b.
     */
    static String manifestPackage(Path manifest) throws IOException {
        String text = Files.readString(manifest);
        int i = text.indexOf("package=\"") + 9;
        return text.substring(i, text.indexOf('"', i));
    }

    /**
     * Walks the whole tree, the folder itself included, and returns the largest lastModified in
     * milliseconds; 0 when the folder does not exist.
     */
    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (var files = Files.walk(dir)) {
            return files.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Extracts every entry under the target folder, replacing existing files, so classes from
     * several jars merge into one folder and a later jar wins on a clash.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // Entries whose normalized path would leave the target folder are skipped, as are
                // .SF files under META-INF.
                if (!out.startsWith(into) || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created here too, since an archive need not list a
                    // directory entry before its files.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
