// Build helper run by Maven (exec-maven-plugin) with the JDK's source launcher:
//   java build-tools/AndroidBuild.java <command> ...
// Commands:
//   unpack-aars <dir with *.aar> <out aars dir> <out classes dir>
//       unzips every AAR into <out aars dir>/<file name without .aar>/ and merges the
//       contents of its classes.jar and libs/*.jar into <out classes dir>.
//   native-lib <cargo crate dir> <lib name> <out classes dir>
//       cargo build --release --offline, then copies lib<name>.so to
//       <out classes dir>/<JNA resource prefix>/ (linux-x86-64 or linux-aarch64), where
//       JNA's Native.register(Class, "<name>") finds it on the class path.
//   sources <src dir> <out dir> <excluded>
//       links every file of <src dir> into <out dir> (emptied first), except the paths (relative to
//       <src dir>, separated by white space) listed in <excluded>: the build compiles <out dir>.
//   resources key=value ...   (see resources() below)
//       runs Debian's aapt (v1) over app res + every library res, writes the resource apk,
//       the merged manifest, R.java for library packages, and Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "unpack-aars" -> unpackAars(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
            case "resources" -> resources(parseKv(Arrays.copyOfRange(args, 1, args.length)));
            case "sources" -> sources(Path.of(args[1]), Path.of(args[2]), args.length > 3 ? args[3] : "");
            case "native-lib" -> nativeLib(Path.of(args[1]), args[2], Path.of(args[3]));
            default -> throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    static Map<String, String> parseKv(String[] a) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String s : a) {
            int i = s.indexOf('=');
            m.put(s.substring(0, i), s.substring(i + 1));
        }
        return m;
    }

    // ---------------------------------------------------------------- unpack-aars
    static void unpackAars(Path aarDir, Path outAars, Path classesOut) throws IOException {
        Files.createDirectories(outAars);
        Files.createDirectories(classesOut);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Map<String, String> owner = new HashMap<>();
        int classes = 0, dups = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dest = outAars.resolve(name);
            Path stamp = dest.resolve(".unpacked");
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                deleteTree(dest);
                Files.createDirectories(dest);
                try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory() || n.equals("lint.jar") || n.equals("inspector.jar")) continue;
                        Path f = dest.resolve(n).normalize();
                        if (!f.startsWith(dest)) throw new IOException("bad entry " + n);
                        Files.createDirectories(f.getParent());
                        Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                Files.writeString(stamp, "");
            }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dest.resolve("classes.jar"))) jars.add(dest.resolve("classes.jar"));
            if (Files.isDirectory(dest.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dest.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                        Path f = classesOut.resolve(n).normalize();
                        if (!f.startsWith(classesOut)) throw new IOException("bad entry " + n);
                        String prev = owner.putIfAbsent(n, name);
                        if (prev != null) {
                            if (n.startsWith("META-INF/services/")) {
                                // keep every provider: append
                                byte[] b = zin.readAllBytes();
                                Files.write(f, ("\n" + new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                            } else if (n.endsWith(".class")) {
                                dups++;
                                if (dups <= 20) System.err.println("[unpack-aars] duplicate class " + n + " in " + name + " and " + prev + " (first kept)");
                            }
                            continue;
                        }
                        Files.createDirectories(f.getParent());
                        Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
                        if (n.endsWith(".class")) classes++;
                    }
                }
            }
        }
        System.out.println("[unpack-aars] " + aars.size() + " AARs, " + classes + " classes merged into " + classesOut + (dups > 0 ? ", " + dups + " duplicate classes skipped" : ""));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    // ---------------------------------------------------------------- sources
    static void sources(Path src, Path out, String excluded) throws IOException {
        Set<String> skip = new TreeSet<>(Arrays.asList(excluded.trim().split("\\s+")));
        skip.remove("");
        deleteTree(out);
        int linked = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String rel = src.relativize(f).toString();
                if (skip.remove(rel)) continue;
                Path d = out.resolve(rel);
                Files.createDirectories(d.getParent());
                Files.createSymbolicLink(d, f.toAbsolutePath());
                linked++;
            }
        }
        if (!skip.isEmpty()) throw new IllegalStateException("excluded files that do not exist: " + skip);
        System.out.println("[sources] " + linked + " files of " + src + " linked into " + out);
    }

    // ---------------------------------------------------------------- native-lib
    static void nativeLib(Path crate, String name, Path classesOut) throws Exception {
        String cargo = "cargo";
        for (String dir : List.of(System.getenv().getOrDefault("CARGO_HOME", System.getProperty("user.home") + "/.cargo") + "/bin",
                System.getProperty("user.home") + "/.cargo/bin")) {
            if (Files.isExecutable(Path.of(dir, "cargo"))) { cargo = dir + "/cargo"; break; }
        }
        Path targetDir = crate.resolve("target");
        run(List.of(cargo, "build", "--release", "--offline", "--manifest-path", crate.resolve("Cargo.toml").toString(),
                "--target-dir", targetDir.toString()), true, crate);
        String arch = System.getProperty("os.arch");
        String prefix = switch (arch) {
            case "amd64", "x86_64" -> "linux-x86-64";
            case "aarch64", "arm64" -> "linux-aarch64";
            default -> "linux-" + arch;
        };
        Path lib = targetDir.resolve("release").resolve("lib" + name + ".so");
        Path dest = classesOut.resolve(prefix).resolve(lib.getFileName());
        Files.createDirectories(dest.getParent());
        Files.copy(lib, dest, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[native-lib] " + lib + " -> " + dest);
    }

    // ---------------------------------------------------------------- resources
    // Keys (all paths absolute or relative to the working directory):
    //   aapt          aapt v1 binary (Debian package aapt)
    //   framework     Debian's framework-res.apk (API 29)
    //   androidAll    org.robolectric:android-all jar: android.R$attr of the runtime SDK, used to
    //                 build a stub 'android' package with the attrs API 29 lacks (android:lStar ...)
    //   manifest      the app's AndroidManifest.xml
    //   appRes        the app's res folder (may be absent)
    //   libs          ':'-separated folders whose sub-folders are unpacked AARs
    //   work          work folder (normalised library res, stub apk, merged manifest, resource apk)
    //   gen           output folder for R.java of the library packages
    //   appR          'generate' (keep aapt's R for the app package) or the path of a committed
    //                 R.java: then aapt's app R is dropped, and every id in the committed file is
    //                 checked against the table aapt built (the build fails on a mismatch)
    //   assets        the app's assets folder (may be absent)
    //   testConfig    folder to write com/android/tools/test_config.properties into
    static void resources(Map<String, String> kv) throws Exception {
        String aapt = kv.getOrDefault("aapt", "aapt");
        Path framework = Path.of(kv.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
        Path work = Path.of(kv.get("work")).toAbsolutePath();
        Path gen = Path.of(kv.get("gen")).toAbsolutePath();
        Path manifest = Path.of(kv.get("manifest")).toAbsolutePath();
        Path appRes = kv.containsKey("appRes") ? Path.of(kv.get("appRes")).toAbsolutePath() : null;
        String appR = kv.getOrDefault("appR", "generate");
        if (!Files.isExecutable(Path.of(aapt)) && !aapt.contains("/")) {
            Path p = Path.of("/usr/bin", aapt);
            if (Files.isExecutable(p)) aapt = p.toString();
        }
        if (!Files.exists(Path.of(aapt)))
            throw new IllegalStateException("aapt not found: install Debian's packages aapt and android-framework-res (apt-get install -y aapt android-framework-res)");
        if (!Files.exists(framework))
            throw new IllegalStateException(framework + " not found: apt-get install -y android-framework-res");
        deleteTree(work);
        Files.createDirectories(work);

        // 1. libraries: normalise their res for aapt v1, collect packages and manifests
        List<Path> libDirs = new ArrayList<>();
        for (String d : kv.getOrDefault("libs", "").split(":")) {
            if (d.isBlank() || !Files.isDirectory(Path.of(d))) continue;
            try (Stream<Path> s = Files.list(Path.of(d))) {
                s.filter(Files::isDirectory).sorted().forEach(libDirs::add);
            }
        }
        List<Path> resDirs = new ArrayList<>();
        if (appRes != null && Files.isDirectory(appRes)) resDirs.add(appRes);
        LinkedHashSet<String> libPackages = new LinkedHashSet<>();
        List<Path> libManifests = new ArrayList<>();
        for (Path lib : libDirs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            String pkg = attr(Files.readString(m), "package");
            libManifests.add(m);
            Path res = lib.resolve("res");
            boolean hasRes = Files.isDirectory(res) && countFiles(res) > 0;
            boolean hasRTxt = Files.exists(lib.resolve("R.txt")) && Files.size(lib.resolve("R.txt")) > 0;
            if (hasRes) {
                Path copy = work.resolve("lib-res").resolve(lib.getFileName().toString());
                copyRes(res, copy);
                resDirs.add(copy);
            }
            if (pkg != null && (hasRes || hasRTxt)) libPackages.add(pkg);
        }

        // 2. stub 'android' package with the public attrs that API 29's framework-res lacks
        Path stub = buildFrameworkStub(aapt, framework, kv.get("androidAll"), work);

        // 3. merged manifest: the app's, plus the <activity> elements of the libraries
        String appPkg = attr(Files.readString(manifest), "package");
        Path merged = work.resolve("AndroidManifest.xml");
        mergeManifests(manifest, libManifests, appPkg, merged);

        // 4. aapt
        Path rTmp = work.resolve("r");
        Files.createDirectories(rTmp);
        Path apk = work.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "--no-version-vectors", "-M", merged.toString(), "-I", framework.toString()));
        if (stub != null) { cmd.add("-I"); cmd.add(stub.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (kv.containsKey("assets") && Files.isDirectory(Path.of(kv.get("assets")))) { cmd.add("-A"); cmd.add(kv.get("assets")); }
        libPackages.remove(appPkg);
        if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
        cmd.addAll(List.of("-J", rTmp.toString(), "-F", apk.toString()));
        run(cmd, true);

        // 5. R classes
        deleteTree(gen);
        Files.createDirectories(gen);
        Path appRFile = rTmp.resolve(appPkg.replace('.', '/')).resolve("R.java");
        try (Stream<Path> s = Files.walk(rTmp)) {
            for (Path f : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                if (f.equals(appRFile) && !appR.equals("generate")) continue;
                Path dest = gen.resolve(rTmp.relativize(f));
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest);
            }
        }
        if (!appR.equals("generate")) checkCommittedR(Path.of(appR), appRFile);

        // 6. Robolectric's build-system API file
        if (kv.containsKey("testConfig")) {
            Path tc = Path.of(kv.get("testConfig")).toAbsolutePath().resolve("com/android/tools/test_config.properties");
            Files.createDirectories(tc.getParent());
            Properties p = new Properties();
            p.setProperty("android_merged_manifest", merged.toString());
            p.setProperty("android_resource_apk", apk.toString());
            p.setProperty("android_custom_package", appPkg);
            try (Writer w = Files.newBufferedWriter(tc)) { p.store(w, "written by build-tools/AndroidBuild.java"); }
        }
        System.out.println("[resources] " + resDirs.size() + " res folders, R for " + appPkg + (appR.equals("generate") ? "" : " (committed)")
                + " + " + libPackages.size() + " library packages -> " + apk);
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static long countFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).count(); }
    }

    // aapt v1 does not know aapt2's <id name="x"/> shorthand (used by activity, lifecycle, savedstate ...)
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    static void copyRes(Path src, Path dest) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path d = dest.resolve(src.relativize(f).toString());
                Files.createDirectories(d.getParent());
                if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                    String x = Files.readString(f);
                    x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    Files.writeString(d, x);
                } else {
                    Files.copy(f, d);
                }
            }
        }
    }

    static Path buildFrameworkStub(String aapt, Path framework, String androidAll, Path work) throws Exception {
        if (androidAll == null || !Files.exists(Path.of(androidAll))) {
            System.err.println("[resources] no android-all jar given: no stub for attrs newer than API 29");
            return null;
        }
        // names the Debian framework (API 29) already has
        Set<String> have = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:(\\w+)/(\\S+?):");
        for (String line : run(List.of(aapt, "dump", "resources", framework.toString()), false).split("\n")) {
            Matcher m = spec.matcher(line);
            if (m.find()) have.add(m.group(2) + "/" + m.group(3));
        }
        // public attrs of the runtime SDK, from android.R$attr in android-all
        Map<String, Integer> attrs = new TreeMap<>();
        try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[]{Path.of(androidAll).toUri().toURL()}, null)) {
            Class<?> c = Class.forName("android.R$attr", false, cl);
            for (java.lang.reflect.Field f : c.getFields()) {
                if (f.getType() == int.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    int id = f.getInt(null);
                    // only the main attr type 0x0101; API 34+ also has staged attrs in other type ids (0x01b7....)
                    if (((id >> 16) & 0xffff) == 0x0101 && !have.contains("attr/" + f.getName())) attrs.put(f.getName(), id);
                }
            }
        }
        if (attrs.isEmpty()) return null;
        Path dir = work.resolve("framework-stub");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder sb = new StringBuilder("<resources>\n");
        for (var e : attrs.entrySet()) {
            sb.append("  <attr name=\"").append(e.getKey()).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
            sb.append("  <public type=\"attr\" name=\"").append(e.getKey()).append("\" id=\"0x").append(Integer.toHexString(e.getValue())).append("\"/>\n");
        }
        sb.append("</resources>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), sb.toString());
        Path apk = work.resolve("framework-stub.apk");
        // -x: build an 'extending' package, i.e. package id 0x01 like the framework itself
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", apk.toString()), true);
        System.out.println("[resources] framework stub: " + attrs.size() + " attrs newer than API 29 (e.g. lStar=" +
                (attrs.containsKey("lStar") ? "0x" + Integer.toHexString(attrs.get("lStar")) : "-") + ")");
        return apk;
    }

    static void mergeManifests(Path app, List<Path> libs, String appPkg, Path out) throws Exception {
        var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        var db = dbf.newDocumentBuilder();
        org.w3c.dom.Document doc = db.parse(app.toFile());
        String ANDROID = "http://schemas.android.com/apk/res/android";
        org.w3c.dom.Element root = doc.getDocumentElement();
        org.w3c.dom.NodeList apps = root.getElementsByTagName("application");
        org.w3c.dom.Element application;
        if (apps.getLength() == 0) {
            application = doc.createElement("application");
            root.appendChild(application);
        } else application = (org.w3c.dom.Element) apps.item(0);
        Set<String> declared = new HashSet<>();
        org.w3c.dom.NodeList own = application.getElementsByTagName("activity");
        for (int i = 0; i < own.getLength(); i++) declared.add(absName(((org.w3c.dom.Element) own.item(i)).getAttributeNS(ANDROID, "name"), appPkg));
        for (Path lm : libs) {
            String text = Files.readString(lm).replace("${applicationId}", appPkg);
            org.w3c.dom.Document ld = db.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            String libPkg = ld.getDocumentElement().getAttribute("package");
            org.w3c.dom.NodeList acts = ld.getElementsByTagName("activity");
            for (int i = 0; i < acts.getLength(); i++) {
                org.w3c.dom.Element a = (org.w3c.dom.Element) acts.item(i);
                String name = absName(a.getAttributeNS(ANDROID, "name"), libPkg);
                if (!declared.add(name)) continue;
                org.w3c.dom.Element copy = (org.w3c.dom.Element) doc.importNode(a, true);
                copy.setAttributeNS(ANDROID, "android:name", name);
                application.appendChild(copy);
            }
        }
        var tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        StringWriter sw = new StringWriter();
        tf.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw));
        Files.writeString(out, Arrays.stream(sw.toString().split("\n")).filter(l -> !l.isBlank()).collect(Collectors.joining("\n")) + "\n");
    }

    static String absName(String n, String pkg) {
        if (n.startsWith(".")) return pkg + n;
        if (!n.contains(".")) return pkg + "." + n;
        return n;
    }

    // ids in a committed R.java must equal those of the table aapt just built
    static void checkCommittedR(Path committed, Path generated) throws IOException {
        Map<String, String> want = rIds(Files.readString(committed));
        Map<String, String> got = rIds(Files.readString(generated));
        List<String> bad = new ArrayList<>();
        for (var e : want.entrySet()) {
            String g = got.get(e.getKey());
            if (g == null) bad.add(e.getKey() + " = " + e.getValue() + " (not in the resource table)");
            else if (!g.equalsIgnoreCase(e.getValue())) bad.add(e.getKey() + " = " + e.getValue() + " but aapt gave " + g);
        }
        if (!bad.isEmpty()) {
            bad.forEach(b -> System.err.println("[resources] R mismatch: " + b));
            throw new IllegalStateException(bad.size() + " ids of " + committed + " do not match the resource table: pin them in res/values/public.xml");
        }
        System.out.println("[resources] committed " + committed.getFileName() + ": " + want.size() + " ids match the resource table");
    }

    static Map<String, String> rIds(String src) {
        Map<String, String> m = new TreeMap<>();
        String type = null;
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
        Pattern fld = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
        for (String line : src.split("\n")) {
            Matcher c = cls.matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher f = fld.matcher(line);
            if (f.find() && type != null) m.put(type + "." + f.group(1), f.group(2).toLowerCase());
        }
        return m;
    }

    static String run(List<String> cmd, boolean echo) throws Exception {
        return run(cmd, echo, null);
    }

    // dir: the working directory (cargo reads the crate's .cargo/config.toml from there)
    static String run(List<String> cmd, boolean echo, Path dir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (echo) {
            for (String l : out.split("\n")) {
                // aapt warns about the two 0x01 packages; that is expected
                if (l.isBlank() || l.contains("entry count inconsistent") || l.contains("is beyond type entryCount")) continue;
                System.out.println("[" + Path.of(cmd.get(0)).getFileName() + "] " + l);
            }
        }
        if (rc != 0) {
            if (!echo) System.err.println(out);
            throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
        }
        return out;
    }
}
