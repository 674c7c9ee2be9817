/*
 * Build step (run by maven-antrun-plugin in generate-sources): makes the copied AARs usable by a plain
 * Maven build and by Robolectric.
 *  - jetifies the support-library-era AARs to AndroidX;
 *  - unpacks every AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *    target/test-classes);
 *  - links the app's resources with every AAR's through Debian's aapt, which writes the R classes and
 *    the resource apk;
 *  - writes com/android/tools/test_config.properties, where Robolectric finds the manifest and
 *    resources.
 * Arguments: project dir, build dir, aapt command, framework-res.apk.
 */

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PrepareAndroid {
    /**
     * AARs whose file names start with one of these prefixes are run through the jetifier before
     * they are unpacked; matching is by file-name prefix only.
     */
    private static final List<String> JETIFY = Arrays.asList(
            "com.afollestad.material-dialogs.", "me.zhanghai.android.materialprogressbar.",
            "com.code-troopers.betterpickers.");

    public static void main(String[] args) throws Exception {
        File project = new File(args[0]);
        File build = new File(args[1]);
        String aapt = args[2];
        String frameworkRes = args[3];

        File aarDir = new File(build, "aar");
        File[] mainAars = listAars(new File(aarDir, "main"));
        TreeSet<String> mainNames = new TreeSet<>();
        for (File f : mainAars) mainNames.add(f.getName());
        // A test AAR whose file name is also among the main ones is skipped, since its classes
        // already go into target/classes; only the rest go to test-classes.
        List<File> testOnly = new ArrayList<>();
        for (File f : listAars(new File(aarDir, "test"))) {
            if (!mainNames.contains(f.getName())) testOnly.add(f);
        }

        File classes = new File(build, "classes");
        File testClasses = new File(build, "test-classes");
        File assets = new File(build, "merged-assets");
        // The assets folder is wiped so assets from an earlier run don't linger; the app's assets
        // go in first, and AAR assets copied later in the loop overwrite any file with the same
        // path.
        deleteTree(assets);
        assets.mkdirs();
        copyTree(new File(project, "src/main/assets"), assets);

        List<String> resDirs = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        for (File aar : mainAars) {
            File in = aar;
            // The jetified copy is written to aar/jetified/<name>, and in then points to it, so
            // unzip below reads the translated AAR instead of the original.
            for (String prefix : JETIFY) {
                if (aar.getName().startsWith(prefix)) {
                    in = new File(aarDir, "jetified/" + aar.getName());
                    in.getParentFile().mkdirs();
                    Processor.Companion.createProcessor(ConfigParser.INSTANCE.loadDefaultConfig(),
                            false, false, false, null, null)
                            .transform(Collections.singleton(new FileMapping(aar, in)), false);
                }
            }
            // The main AARs are handled in sorted name order, so when two jars hold the same class
            // path, the later AAR's copy is the one left in target/classes.
            File out = new File(aarDir, "unpacked/" + aar.getName());
            unzip(in, out);
            unpackJars(out, classes);
            File res = new File(out, "res");
            String[] resChildren = res.list();
            // The support-era AARs give classes only: their resources are the AndroidX ones, by name.
            if (resChildren != null && resChildren.length > 0 && !aar.getName().startsWith("com.android.support."))
                resDirs.add(res.getPath());
            copyTree(new File(out, "assets"), assets);
            // Each library's package is collected so aapt also writes an R class in that package;
            // the TreeSet drops duplicates, and the app's own package is left out because the
            // manifest already gives it.
            String pkg = manifestPackage(new File(out, "AndroidManifest.xml"));
            if (pkg != null && !pkg.equals("com.branolin.ble")) packages.add(pkg);
        }
        // Test-only AARs contribute classes only: they are not jetified, and their resources and
        // assets are not linked.
        for (File aar : testOnly) {
            File out = new File(aarDir, "unpacked-test/" + aar.getName());
            unzip(aar, out);
            unpackJars(out, testClasses);
        }

        File gen = new File(build, "generated-sources/r");
        // The R sources are regenerated from scratch, so the R class of a package that is no
        // longer listed doesn't survive from an earlier run.
        deleteTree(gen);
        gen.mkdirs();
        File apk = new File(build, "resources.ap_");
        File manifest = new File(project, "src/main/AndroidManifest.xml");
        // -f overwrites the apk, -m puts each R.java in its package's folder under -J, and -I
        // gives the framework resources for android: references; aapt gives precedence to the
        // first matching -S folder, so the app's res wins over an AAR's, and --auto-add-overlay
        // lets later folders add resources the app lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.getPath(), "-I", frameworkRes, "-S", new File(project, "src/main/res").getPath()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(Arrays.asList("-A", assets.getPath(), "-J", gen.getPath(),
                "--extra-packages", String.join(":", packages), "-F", apk.getPath()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // waitFor blocks until aapt exits, and a non-zero exit aborts here, so the Robolectric
        // config is only rewritten after a successful link.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // Absolute paths let Robolectric find the manifest and resource apk whatever the test's
        // working directory; the custom package names where the app's R class lives.
        String text = "android_merged_manifest=" + manifest.getAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                + "android_custom_package=com.branolin.ble\n";
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A missing folder gives an empty array instead of null, so an absent aar/test folder is no
     * error; sorting fixes the processing order.
     */
    private static File[] listAars(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".aar"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /**
     * Takes the first package="..." attribute found by a plain text search of the manifest; gives
     * null when the file is missing or has no such attribute.
     */
    private static String manifestPackage(File manifest) throws IOException {
        if (!manifest.exists()) return null;
        String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * classes.jar and each jar under libs are extracted, skipping a classes.jar that doesn't
     * exist; META-INF entries are dropped so the jars' manifests and signature files don't collect
     * in the class folder.
     */
    private static void unpackJars(File aarOut, File target) throws IOException {
        List<File> jars = new ArrayList<>();
        jars.add(new File(aarOut, "classes.jar"));
        File[] libs = new File(aarOut, "libs").listFiles((d, name) -> name.endsWith(".jar"));
        if (libs != null) jars.addAll(Arrays.asList(libs));
        for (File jar : jars) {
            if (!jar.exists()) continue;
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar.toPath()))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    File f = new File(target, e.getName());
                    f.getParentFile().mkdirs();
                    Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void unzip(File zip, File out) throws IOException {
        // The target is deleted first, so files from an older copy of the same AAR don't remain
        // beside the new ones.
        deleteTree(out);
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                File f = new File(out, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(e); FileOutputStream o = new FileOutputStream(f)) {
                    in.transferTo(o);
                }
            }
        }
    }

    /**
     * A source that doesn't exist or isn't a folder gives null from listFiles, so the copy does
     * nothing; existing target files are overwritten.
     */
    private static void copyTree(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children == null) return;
        for (File c : children) {
            File t = new File(to, c.getName());
            if (c.isDirectory()) {
                t.mkdirs();
                copyTree(c, t);
            } else {
                t.getParentFile().mkdirs();
                Files.copy(c.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty folder;
     * for a plain file, listFiles gives null and only the file itself is deleted.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
