/*
 * Turns a folder of AAR dependencies into what a plain Java build and Robolectric need. Both main
 * commands first list the AARs through aars, and they skip all work when upToDate finds their
 * stamp file newer than every input. classes copies the files inside each AAR's jars into one
 * tree, and it joins META-INF/services files instead of letting a later AAR overwrite an earlier
 * one. resources unpacks each library's res, R.txt and manifest into a work folder and loads the
 * framework's resource names into Known. It strips whatever Known lacks (sanitizeRes for
 * resources, finish for the merged manifest), then runs aapt and writes the Robolectric
 * properties. The sanitizing methods share the static REMOVED list, which resources writes out as
 * sanitized.txt.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build helper for Android apps built by Maven without the Android Gradle plugin.
 * Run as a single-file Java program (java AarTool.java ...), from exec-maven-plugin.
 *
 *   classes   AAR_DIR OUT_DIR
 *       unpacks classes.jar and libs/*.jar of every *.aar in AAR_DIR into OUT_DIR (META-INF/services merged).
 *   resources key=value ...
 *       aars=DIR work=DIR manifest=FILE res=DIR aapt=EXE framework=APK rOut=DIR testConfig=FILE [assets=DIR]
 *       extracts res/, R.txt, AndroidManifest.xml of every AAR, drops what the old framework (API 29) that
 *       Debian's aapt links against does not know, merges the manifests, runs `aapt package` to produce
 *       R.java for the app and every library package plus the binary resource APK, and writes Robolectric's
 *       com/android/tools/test_config.properties.
 */
public class AarTool {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "classes" -> classes(Path.of(args[1]), Path.of(args[2]));
            case "resources" -> resources(parse(args));
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * Every argument after the command must contain '='. Without one, indexOf gives -1 and
     * substring throws. The split is at the first '=', so a value may itself contain '='. A
     * repeated key keeps its last value.
     */
    static Map<String, String> parse(String[] args) {
        Map<String, String> m = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            m.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return m;
    }

    /**
     * A missing folder yields no AARs rather than an error. Sorting by path keeps the unpack and
     * merge order the same from run to run.
     */
    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        List<Path> l;
        try (Stream<Path> s = Files.list(dir)) {
            l = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // copy-dependencies never deletes: an AAR left from an older version would be merged too
        Map<String, String> seen = new HashMap<>();
        for (Path p : l) {
            // The version suffix is stripped to find the artifact. For example, "core-1.12.0.aar"
            // and "foo-1.0-beta.aar" become "core" and "foo". Two files with the same base stop
            // the build.
            String f = p.getFileName().toString(), base = f.replaceAll("-\\d[^-]*(-[^-]+)?\\.aar$", "");
            String prev = seen.put(base, f);
            if (prev != null) throw new IllegalStateException("two versions of one AAR in " + dir + ": " + prev + ", " + f + " - run mvn clean");
        }
        return l;
    }

    /**
     * Returns false when the stamp is missing, or when any input or any file under an extra path
     * is newer than it. Null or missing extra paths are skipped. With no inputs and an existing
     * stamp, the result is true.
     */
    static boolean upToDate(Path stamp, List<Path> inputs, Path... more) throws IOException {
        if (!Files.exists(stamp)) return false;
        long t = Files.getLastModifiedTime(stamp).toMillis();
        for (Path p : inputs) if (Files.getLastModifiedTime(p).toMillis() > t) return false;
        for (Path p : more) {
            if (p == null || !Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path q : (Iterable<Path>) s::iterator)
                    if (Files.getLastModifiedTime(q).toMillis() > t) return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- classes
    static void classes(Path aarDir, Path out) throws IOException {
        List<Path> aars = aars(aarDir);
        // The stamp lives inside the output tree, so deleting that tree forces a full unpack.
        Path stamp = out.resolve("META-INF/aar-classes.stamp");
        if (upToDate(stamp, aars)) { System.out.println("[aar] classes up to date"); return; }
        // Service files are collected by path instead of written at once. Each jar's text is
        // appended with a newline, and the TreeMap writes the files in sorted order.
        Map<String, StringBuilder> services = new TreeMap<>();
        int n = 0;
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (!(name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar")))) continue;
                    try (ZipInputStream jin = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry je; (je = jin.getNextEntry()) != null; ) {
                            String jn = je.getName();
                            // Every jar carries its own manifest, signature blocks and
                            // module-info. Copied into one tree, they would only overwrite one
                            // another, and a signature only describes its own jar.
                            if (je.isDirectory() || jn.equals("META-INF/MANIFEST.MF") || jn.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                                    || jn.endsWith("module-info.class")) continue;
                            byte[] data = jin.readAllBytes();
                            if (jn.startsWith("META-INF/services/")) {
                                services.computeIfAbsent(jn, k -> new StringBuilder()).append(new String(data, StandardCharsets.UTF_8)).append('\n');
                                continue;
                            }
                            // Files.write truncates by default, so a file at the same path in a
                            // later AAR replaces the earlier one. n counts every file written, not
                            // only .class files.
                            Path t = out.resolve(jn);
                            Files.createDirectories(t.getParent());
                            Files.write(t, data);
                            n++;
                        }
                    }
                }
            }
        }
        for (var s : services.entrySet()) {
            Path t = out.resolve(s.getKey());
            Files.createDirectories(t.getParent());
            Files.writeString(t, s.getValue());
        }
        Files.createDirectories(stamp.getParent());
        // The stamp is written last, so a run that throws leaves no stamp and the next run starts
        // over.
        Files.writeString(stamp, "");
        System.out.println("[aar] unpacked " + n + " class files from " + aars.size() + " AARs into " + out);
    }

    // ---------------------------------------------------------------- resources
    static final class Lib {
        /**
         * name is the AAR file name without ".aar", and it names the unpack folder. pkg is the
         * package attribute of the library's manifest.
         */
        String name, pkg;
        Path dir, res, manifest, rtxt;
    }

    static void resources(Map<String, String> o) throws Exception {
        Path aarDir = Path.of(o.get("aars")), work = Path.of(o.get("work"));
        Path appManifest = Path.of(o.get("manifest")), appRes = Path.of(o.get("res"));
        Path rOut = Path.of(o.get("rOut")), testConfig = Path.of(o.get("testConfig"));
        Path assets = o.containsKey("assets") ? Path.of(o.get("assets")) : null;
        String aapt = o.getOrDefault("aapt", "aapt"), framework = o.get("framework");
        List<Path> aarFiles = aars(aarDir);
        Path apk = work.resolve("resources.ap_");
        Path stamp = work.resolve("resources.stamp");
        // The step is skipped only if the stamp is newer than the AARs, the app manifest, res and
        // assets, and both outputs still exist.
        if (upToDate(stamp, aarFiles, appManifest, appRes, assets) && Files.exists(testConfig) && Files.exists(rOut)) {
            System.out.println("[aar] resources up to date");
            return;
        }
        // The work and R.java folders are cleared first. Files.copy below throws on an existing
        // file, and R.java from a dropped library would otherwise linger.
        deleteTree(work);
        deleteTree(rOut);
        Files.createDirectories(work);
        Files.createDirectories(rOut);

        Known known = Known.load(aapt, framework);

        // 1. extract the Android parts of every AAR
        List<Lib> libs = new ArrayList<>();
        for (Path aar : aarFiles) {
            Lib lib = new Lib();
            lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            lib.dir = work.resolve("aars").resolve(lib.name);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory() || !(n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("res/"))) continue;
                    Path t = lib.dir.resolve(n);
                    Files.createDirectories(t.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, t); }
                }
            }
            lib.manifest = lib.dir.resolve("AndroidManifest.xml");
            lib.res = lib.dir.resolve("res");
            lib.rtxt = lib.dir.resolve("R.txt");
            // An AAR without a manifest is unpacked but left out of libs, so its res is neither
            // sanitized nor passed to aapt.
            if (!Files.exists(lib.manifest)) continue;
            lib.pkg = xml(lib.manifest).getDocumentElement().getAttribute("package");
            libs.add(lib);
        }

        // 2. make library resources digestible for aapt linking against the API 29 framework
        int removed = 0;
        // Sanitizing edits the unpacked copies in place. It runs only on libraries; the app's own
        // res is never changed.
        for (Lib lib : libs) if (Files.isDirectory(lib.res)) removed += sanitizeRes(lib.res, known);
        Files.write(work.resolve("sanitized.txt"), REMOVED);
        System.out.println("[aar] " + libs.size() + " AARs; removed " + removed + " resource references the API 29 framework lacks (list: " + work.resolve("sanitized.txt") + ")");

        // 3. merge manifests
        Document app = xml(appManifest);
        String appPkg = app.getDocumentElement().getAttribute("package");
        mergeManifests(app, appPkg, libs, known);
        Path merged = work.resolve("AndroidManifest.xml");
        write(app, merged);

        // 4. aapt package: binary resources + R.java for the app package and every library package
        LinkedHashSet<String> extra = new LinkedHashSet<>();
        for (Lib lib : libs) {
            // hasRes is true for a res folder with at least one entry. hasSymbols is true for a
            // non-empty R.txt.
            boolean hasRes = Files.isDirectory(lib.res) && Files.list(lib.res).findAny().isPresent();
            boolean hasSymbols = Files.exists(lib.rtxt) && Files.size(lib.rtxt) > 0;
            // Each package in --extra-packages gets its own R.java. The app package is left out
            // because aapt already writes that one, and the LinkedHashSet drops a package shared
            // by several AARs.
            if ((hasRes || hasSymbols) && !lib.pkg.equals(appPkg)) extra.add(lib.pkg);
        }
        // -f overwrites existing outputs. -m creates package folders under the -J folder.
        // --auto-add-overlay accepts resources that appear only in later -S folders.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", framework, "-F", apk.toString(), "-J", rOut.toString()));
        // aapt gives the first -S folder precedence, so app resources win over library resources
        // with the same name.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Lib lib : libs) if (Files.isDirectory(lib.res)) { cmd.add("-S"); cmd.add(lib.res.toString()); }
        if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        // The command is saved with shell line continuations, so a failing run can be repeated by
        // hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        // stderr is merged into stdout, and the output is read fully before waitFor, so aapt
        // cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(outText);
            throw new IllegalStateException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
        }
        // The count adds one for the app package to the extra packages.
        System.out.println("[aar] aapt: " + apk + " + R.java for " + (extra.size() + 1) + " packages");

        // 5. Robolectric's test config (binary resources mode)
        Path mergedAssets = assets != null && Files.isDirectory(assets) ? assets : work.resolve("assets");
        Files.createDirectories(mergedAssets);
        Properties props = new Properties();
        props.setProperty("android_custom_package", appPkg);
        props.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_merged_assets", mergedAssets.toAbsolutePath().toString());
        Files.createDirectories(testConfig.getParent());
        try (Writer w = Files.newBufferedWriter(testConfig)) { props.store(w, "generated by AarTool"); }
        // The stamp is written only after the test config, so an interrupted run is redone in
        // full.
        Files.writeString(stamp, "");
    }

    // ---------------------------------------------------------------- framework symbols
    static final class Known {
        final Set<String> names = new HashSet<>(); // "attr/lStar", "style/Theme", ...

        /**
         * Every line of "aapt dump resources" that names a framework resource adds "type/name".
         * For example, "spec resource 0x… android:style/Theme:" adds "style/Theme".
         */
        static Known load(String aapt, String framework) throws Exception {
            Known k = new Known();
            Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
            Pattern pat = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z\\-]+)/(\\S+):");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = pat.matcher(line);
                    if (m.find()) k.names.add(m.group(1) + "/" + m.group(2));
                }
            }
            // An empty set also fails, so a wrong framework path cannot quietly mark every android
            // reference as unknown.
            if (p.waitFor() != 0 || k.names.isEmpty()) throw new IllegalStateException("aapt dump resources " + framework + " failed");
            return k;
        }

        boolean attr(String n) { return names.contains("attr/" + n); }

        static final Pattern REF = Pattern.compile("[@?]\\*?android:(?:([a-z\\-]+)/)?([A-Za-z0-9_.]+)");

        /** false if the value references an android resource the framework lacks */
        boolean refsOk(String v) {
            // null, and any value without "android:", passes unchecked. Otherwise the first
            // reference that is not found makes the whole value fail.
            if (v == null || v.indexOf("android:") < 0) return true;
            Matcher m = REF.matcher(v);
            while (m.find()) {
                String type = m.group(1) == null ? "attr" : m.group(1);
                // A name is accepted in either spelling. For example, "Theme.Material" passes if
                // style/Theme_Material or style/Theme.Material is known.
                if (!names.contains(type + "/" + m.group(2).replace('.', '_')) && !names.contains(type + "/" + m.group(2))) return false;
            }
            return true;
        }
    }

    // ---------------------------------------------------------------- res sanitizing
    static final List<String> REMOVED = new ArrayList<>();

    /**
     * Builds one line of sanitized.txt. An attribute prints as name="value". An element prints as
     * its tag and name, and its text is added only when it has no child elements.
     */
    static String describe(Node n) {
        if (n instanceof Attr) return "attribute " + ((Attr) n).getName() + "=\"" + ((Attr) n).getValue() + "\"";
        Element e = (Element) n;
        return "<" + e.getTagName() + " name=\"" + e.getAttribute("name") + "\">" + (children(e).isEmpty() ? e.getTextContent().trim() : "");
    }

    /**
     * The count lives in an int[] so that the recursive helpers can add to it. A file that fails
     * to parse is left as it is.
     */
    static int sanitizeRes(Path res, Known known) throws Exception {
        int[] count = {0};
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            Document d;
            try { d = xml(f); } catch (Exception e) { continue; }
            // Files under values* folders hold resource definitions and get sanitizeValues. Other
            // XML, such as layouts and drawables, gets the attribute-level sanitizeXml.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            int before = REMOVED.size();
            boolean changed = values ? sanitizeValues(d.getDocumentElement(), known, count) : sanitizeXml(d.getDocumentElement(), known, count);
            if (changed) write(d, f);
            // Entries added for this file get its path and the library folder name as a prefix.
            // For example, "values/values.xml in core-1.12.0: <string name=…>".
            for (int i = before; i < REMOVED.size(); i++) REMOVED.set(i, res.relativize(f) + " in " + res.getParent().getFileName() + ": " + REMOVED.get(i));
        }
        return count[0];
    }

    /**
     * children returns a fresh list, so removing elements from root inside the loop does not skip
     * siblings.
     */
    static boolean sanitizeValues(Element root, Known known, int[] count) {
        boolean changed = false;
        for (Element e : children(root)) {
            String tag = e.getTagName();
            if (tag.equals("macro") || tag.equals("overlayable") || tag.equals("staging-public-group")) { REMOVED.add(describe(e)); root.removeChild(e); count[0]++; changed = true; continue; }
            if (tag.equals("id")) { // aapt2 shorthand <id name="x"/>: aapt (v1) wants <item type="id" name="x"/>
                Element item = (Element) root.getOwnerDocument().renameNode(e, null, "item");
                item.setAttribute("type", "id");
                changed = true;
                continue;
            }
            // An unknown parent is removed rather than the whole style, so the style keeps its own
            // items.
            if (!known.refsOk(e.getAttribute("parent"))) { REMOVED.add("parent of " + describe(e)); e.removeAttribute("parent"); count[0]++; changed = true; }
            // A leaf entry, such as a color or string, is checked by its text and dropped whole if
            // that text references something missing.
            if (children(e).isEmpty()) {
                if (!known.refsOk(e.getTextContent())) { REMOVED.add(describe(e)); root.removeChild(e); count[0]++; changed = true; }
                continue;
            }
            for (Element c : children(e)) {
                String n = c.getAttribute("name");
                // substring(8) strips "android:". For example, <item name="android:lStar"> is
                // removed when attr/lStar is unknown.
                boolean bad = n.startsWith("android:") && !known.attr(n.substring(8));
                if (!bad && children(c).isEmpty()) bad = !known.refsOk(c.getTextContent());
                if (bad) { REMOVED.add(describe(c) + " in " + describe(e)); e.removeChild(c); count[0]++; changed = true; }
            }
        }
        return changed;
    }

    /**
     * Checks each attribute, then recurses into the child elements.
     */
    static boolean sanitizeXml(Element e, Known known, int[] count) {
        boolean changed = false;
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing an attribute shifts the indexes of those after
        // it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            boolean bad = ANDROID_NS.equals(a.getNamespaceURI()) && !known.attr(a.getLocalName());
            if (!bad) bad = !known.refsOk(a.getValue());
            if (bad) { REMOVED.add(describe(a) + " on <" + e.getTagName() + ">"); e.removeAttributeNode(a); count[0]++; changed = true; }
        }
        for (Element c : children(e)) changed |= sanitizeXml(c, known, count);
        return changed;
    }

    // ---------------------------------------------------------------- manifest merging (the subset tests need)
    static final Set<String> APP_CHILDREN = Set.of("activity", "activity-alias", "service", "receiver", "provider", "meta-data", "uses-library", "property");
    static final Set<String> TOP_CHILDREN = Set.of("uses-permission", "uses-permission-sdk-23", "permission", "uses-feature", "queries");
    // android:foregroundServiceType flags that the API 29 framework knows
    static final Set<String> FGS_29 = Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection", "none", "manifest");

    /**
     * Merges into the app document in place, one library at a time in the order of libs. Top-level
     * tags go under the manifest root, and application children go under the app's application,
     * which is created if it is missing. finish runs once at the end, over the whole merged tree.
     */
    static void mergeManifests(Document app, String appPkg, List<Lib> libs, Known known) throws Exception {
        Element root = app.getDocumentElement();
        Element appApp = first(root, "application");
        if (appApp == null) { appApp = app.createElement("application"); root.appendChild(appApp); }
        for (Lib lib : libs) {
            Document d = xml(lib.manifest);
            Element lroot = d.getDocumentElement();
            for (Element c : children(lroot)) {
                if (TOP_CHILDREN.contains(c.getTagName())) mergeElement(app, root, c, lib.pkg);
                if (c.getTagName().equals("application"))
                    for (Element ac : children(c)) if (APP_CHILDREN.contains(ac.getTagName())) mergeElement(app, appApp, ac, lib.pkg);
            }
        }
        finish(root, appPkg, known);
    }

    static String nameOf(Element e) { return e.getAttributeNS(ANDROID_NS, "name"); }

    /**
     * An element matches when it has the same tag and the same qualified android:name. The loop
     * has no break, so the last match wins. Unnamed elements never match and are appended, except
     * that a second queries element is dropped. When there is a match, the app's element gains
     * only the children and android attributes it lacks.
     */
    static void mergeElement(Document app, Element parent, Element libEl, String libPkg) {
        String name = qualify(nameOf(libEl), libPkg, libEl.getTagName());
        Element existing = null;
        for (Element c : children(parent))
            if (c.getTagName().equals(libEl.getTagName()) && !name.isEmpty() && name.equals(nameOf(c))) existing = c;
        if (existing == null) {
            if (libEl.getTagName().equals("queries") && first(parent, "queries") != null) return;
            Element imported = (Element) app.importNode(libEl, true);
            if (!name.isEmpty()) imported.setAttributeNS(ANDROID_NS, "android:name", name);
            parent.appendChild(imported);
            return;
        }
        // The app marks this element tools:node="remove", so the library copy is skipped, and
        // finish later deletes the app's element too.
        if ("remove".equals(existing.getAttributeNS(TOOLS_NS, "node"))) return;
        // merge children (meta-data, intent-filter) that the app does not declare or remove
        for (Element lc : children(libEl)) {
            String ln = nameOf(lc);
            boolean present = false;
            for (Element ec : children(existing))
                if (ec.getTagName().equals(lc.getTagName()) && ln.equals(nameOf(ec)) && !ln.isEmpty()) present = true;
            if (!present) existing.appendChild(app.importNode(lc, true));
        }
        NamedNodeMap attrs = libEl.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Only android-namespace attributes the app element lacks are copied, so on a conflict
            // the app's value stays.
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !existing.hasAttributeNS(ANDROID_NS, a.getLocalName()))
                existing.setAttributeNS(ANDROID_NS, "android:" + a.getLocalName(), a.getValue());
        }
    }

    /**
     * Class-like names are made absolute against the library package. With package
     * "com.example.lib", ".Worker" and "Worker" both become "com.example.lib.Worker", while
     * "a.b.C" is unchanged. The uses-*, permission and meta-data names are not class names and
     * stay as written.
     */
    static String qualify(String n, String pkg, String tag) {
        if (n.isEmpty() || tag.startsWith("uses-") || tag.equals("permission") || tag.equals("meta-data")) return n;
        if (n.startsWith(".")) return pkg + n;
        if (!n.contains(".")) return pkg + "." + n;
        return n;
    }

    /** drop tools:node="remove" elements and tools:* attributes, fill ${applicationId}, drop attributes API 29 lacks */
    static void finish(Element e, String appPkg, Known known) {
        for (Element c : children(e)) {
            if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node")) || "removeAll".equals(c.getAttributeNS(TOOLS_NS, "node"))) {
                e.removeChild(c);
                continue;
            }
            finish(c, appPkg, known);
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // The xmlns:tools declaration is matched by name, because its namespace URI is the
            // XMLNS one, not TOOLS_NS.
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) { e.removeAttributeNode(a); continue; }
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !known.attr(a.getLocalName())) { e.removeAttributeNode(a); continue; }
            // For example, "${applicationId}.provider" becomes the app package followed by
            // ".provider".
            String v = a.getValue().replace("${applicationId}", appPkg);
            if ("foregroundServiceType".equals(a.getLocalName())) {
                // For example, "dataSync|shortService" keeps "dataSync". A value with no known
                // flag leaves an empty string, and the attribute is dropped.
                v = Arrays.stream(v.split("\\|")).filter(FGS_29::contains).collect(Collectors.joining("|"));
                if (v.isEmpty()) { e.removeAttributeNode(a); continue; }
            }
            if (!known.refsOk(v)) { e.removeAttributeNode(a); continue; }
            a.setValue(v);
        }
    }

    // ---------------------------------------------------------------- xml utils
    static Document xml(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI, getLocalName and getAttributeNS, used
        // throughout, would not see the android and tools namespaces.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static void write(Document d, Path p) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(d), new StreamResult(p.toFile()));
    }

    /**
     * Returns only element nodes, copied into a new list that callers may change the tree under.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /**
     * Returns null when no child has the tag.
     */
    static Element first(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // In reverse path order, entries inside a folder sort before the folder itself, so
            // each folder is already empty when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
