// Android resource step for a Maven-only build (no Gradle, no Android SDK), run by exec-maven-plugin
// in generate-sources as a single-file Java program: java build/AndroidResources.java --aar-list=... --work=...
// 1. reads the AAR list written by `dependency:list` (class-path order, scope, absolute path)
// 2. unpacks every AAR into <work>/<group>_<artifact>/ and rewrites AAPT2-era resource syntax that
//    Debian's (Android 10) aapt2 rejects: <macro>, <id>, forward @id refs, ...
// 3. builds a small "android" supplement package with the framework resources that the API-29
//    framework-res.apk lacks (attr/lStar, color/system_*, ...), at their real ids from android-all
// 4. the committed R.java files (fixed ids) become aapt2 --stable-ids
// 5. aapt2 compile + link: the resource APK for Robolectric plus full R.java for the app package and
//    --extra-packages (never for the committed R packages); each AAR package gets an R.java with only
//    the symbols of its own R.txt (like AGP)
// 6. fails the build if an id of a committed R.java differs from the final resource table
// 7. extracts classes.jar (+ libs/*.jar) of every AAR into target/classes
// 8. writes com/android/tools/test_config.properties into target/test-classes for Robolectric
// The command lines are written to <work>/aapt-command.txt.
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs as one pass from main, driven by the shared opt map of command-line options, and most steps
 * keep a cache in the work directory so that repeated builds redo only changed inputs. The cache
 * keys are path-plus-mtime stamps for AARs, framework-res.apk and the class jars, file times for
 * compiled resources, and content marks for the supplement. The AAR list feeds the dirs map, and
 * every later step walks that map in the same class-path order. The framework supplement must be
 * built before the link because it is passed as the first -I. The link's R.txt then feeds both the
 * per-AAR R classes and the check of the committed R files.
 */
public class AndroidResources {
  /**
   * Options parsed from the command line; every step reads them through arg or list, so main must
   * fill this map before any other method runs.
   */
  static Map<String, String> opt = new LinkedHashMap<>();

  /**
   * Required option: a missing key aborts the build at once rather than letting a null path fail
   * later.
   */
  static String arg(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return v;
  }

  /**
   * Optional list option split on commas, colons or whitespace, so "a.b:c.d e.f" gives three
   * entries; a missing option yields an empty list.
   */
  static List<String> list(String k) {
    String v = opt.getOrDefault(k, "");
    return Arrays.stream(v.split("[,:\\s]+")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
  }

  /**
   * One line of the dependency list; key() names the unpack directory, the stamp and the compiled
   * .flata, so two AARs with the same group and artifact would share them.
   */
  record Aar(String group, String artifact, String version, String scope, Path file) {
    String key() { return group + "_" + artifact; }
    boolean test() { return scope.equals("test"); }
  }

  public static void main(String[] args) throws Exception {
    // Each argument must look like --name=value or --flag; a bare flag is stored as "true", and a
    // later repetition of a name replaces the earlier value.
    for (String a : args) {
      if (!a.startsWith("--")) throw new IllegalArgumentException(a);
      int i = a.indexOf('=');
      opt.put(a.substring(2, i < 0 ? a.length() : i), i < 0 ? "true" : a.substring(i + 1));
    }
    // Start time for the total duration printed in the final summary line.
    long t0 = System.currentTimeMillis();
    Path work = Paths.get(arg("work"));
    Files.createDirectories(work);

    // ---- 1. AAR list -------------------------------------------------------------------
    List<Aar> aars = new ArrayList<>();
    // Matches dependency:list lines of the form
    // group:artifact:aar:version:scope:/absolute/path.aar, for example "
    // g:a:aar:1.0:compile:/repo/a.aar". Non-AAR artifacts and lines without an absolute .aar path
    // are ignored.
    Pattern line = Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:([^:]+):([a-z]+):(/.*?\\.aar)\\b.*$");
    for (String l : Files.readAllLines(Paths.get(arg("aar-list")))) {
      Matcher m = line.matcher(l);
      if (m.matches()) aars.add(new Aar(m.group(1), m.group(2), m.group(3), m.group(4), Paths.get(m.group(5))));
    }
    // An empty list most likely means the list file format did not match, so the build stops
    // instead of linking without any libraries.
    if (aars.isEmpty()) throw new IllegalStateException("no AAR in " + arg("aar-list"));

    // ---- 2. unpack + fix ---------------------------------------------------------------
    Map<Aar, Path> dirs = new LinkedHashMap<>();
    // Sum of rewritten resource files over all AARs, including the counts remembered in stamps for
    // AARs that were not unpacked again.
    int fixedFiles = 0;
    for (Aar a : aars) {
      Path dir = work.resolve(a.key());
      Path stamp = work.resolve(a.key() + ".stamp");
      // Cache key for this AAR: its path plus modification time, so a replaced or touched AAR file
      // is unpacked again.
      String id = a.file() + " " + Files.getLastModifiedTime(a.file()).toMillis();
      List<String> st = Files.exists(stamp) ? Files.readAllLines(stamp) : List.of();
      // The stamp holds the key on its first line and the number of rewritten files on its second;
      // a missing, short or stale stamp triggers a clean unpack and resource rewrite.
      if (st.size() < 2 || !st.get(0).equals(id)) {
        deleteTree(dir);
        unzip(a.file(), dir);
        int fixed = Files.isDirectory(dir.resolve("res")) ? fixResources(dir.resolve("res")) : 0;
        Files.write(stamp, List.of(id, Integer.toString(fixed)));
        st = List.of(id, Integer.toString(fixed));
      }
      // Taken from the stamp, so the count stays the same whether the AAR was processed now or in
      // an earlier build.
      fixedFiles += Integer.parseInt(st.get(1));
      dirs.put(a, dir);
    }

    // ---- 3. framework supplement -------------------------------------------------------
    Path frameworkRes = Paths.get(arg("framework-res"));
    // Order matters for the overlays below: the app's res comes first, then each non-test AAR with
    // a res directory, in class-path order.
    List<Path> resDirs = new ArrayList<>();
    Path appRes = Paths.get(arg("res"));
    resDirs.add(appRes);
    for (Map.Entry<Aar, Path> e : dirs.entrySet())
      if (!e.getKey().test() && Files.isDirectory(e.getValue().resolve("res"))) resDirs.add(e.getValue().resolve("res"));
    List<Path> includes = new ArrayList<>();
    // Scans all these resource directories for android: references, so it has to run after the
    // unpack and rewrite step; a null result means nothing was missing.
    Path supplement = buildFrameworkSupplement(work, frameworkRes, Paths.get(arg("android-all")), resDirs);
    if (supplement != null) includes.add(supplement); // must come BEFORE framework-res.apk (else aapt takes the entry counts of framework-res)
    includes.add(frameworkRes);

    // ---- 4. committed R.java -> aapt2 --stable-ids -------------------------------------------
    List<CommittedR> committed = new ArrayList<>();
    // Every committed R.java is parsed once here; its symbols feed both the stable ids and the
    // consistency check after the link.
    for (String p : list("committed-r")) committed.add(CommittedR.parse(Paths.get(p)));
    // Packages whose R.java is committed; no R class is generated for them in any step.
    Set<String> skip = committed.stream().map(c -> c.pkg).collect(Collectors.toSet());

    // ---- 5. aapt2 -----------------------------------------------------------------------------
    Path gen = Paths.get(arg("gen"));
    // The whole gen tree is cleared so that R classes of packages no longer present do not survive
    // from an earlier build.
    deleteTree(gen);
    Files.createDirectories(gen);
    Path rTxt = work.resolve("R.txt");
    // Removed first so that the symbols read after the link can only come from this link.
    Files.deleteIfExists(rTxt);
    // full R (every resource) for the app package and for --extra-packages only
    LinkedHashSet<String> extra = new LinkedHashSet<>(list("extra-packages"));
    // The app package always gets its full R from the link, and committed packages keep their own
    // sources, so neither may be listed again.
    extra.remove(arg("package"));
    extra.removeAll(skip);
    List<String> cmd = new ArrayList<>();
    // aapt2 compile per resource directory (cached), then one link; -R overlays: the LAST wins
    Path compiled = work.resolve("compiled");
    Files.createDirectories(compiled);
    List<Path> flats = new ArrayList<>();
    int recompiled = 0;
    StringBuilder compileCmds = new StringBuilder();
    for (Path r : resDirs) {
      // The archive is named after the unpack directory (group_artifact), or "app" for the app's
      // own res.
      String name = r.equals(appRes) ? "app" : r.getParent().getFileName().toString();
      Path flat = compiled.resolve(name + ".flata");
      List<String> c = List.of("aapt2", "compile", "--dir", r.toString(), "-o", flat.toString());
      compileCmds.append(String.join(" ", c)).append('\n');
      // Recompiles when no archive exists or any file under the resource directory is at least as
      // new as it; otherwise the archive from an earlier run is reused.
      if (!Files.exists(flat) || newest(r) >= Files.getLastModifiedTime(flat).toMillis()) {
        Files.deleteIfExists(flat);
        run(c, "aapt2 compile " + r, false);
        recompiled++;
      }
      flats.add(flat);
    }
    // --auto-add-overlay lets an overlay add resources that no lower -R layer declares, instead of
    // failing the link.
    cmd.addAll(List.of("aapt2", "link", "-o", arg("apk"), "--manifest", arg("manifest"), "--auto-add-overlay"));
    for (Path i : includes) { cmd.add("-I"); cmd.add(i.toString()); }
    cmd.addAll(List.of("--java", gen.toString(), "--output-text-symbols", rTxt.toString()));
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    // All committed R packages are pinned inside the app package because every resource is linked
    // into that one package. A line looks like "app.pkg:style/Base.CardView = 0x7f0f0001".
    if (!committed.isEmpty()) {
      StringBuilder ids = new StringBuilder();
      // R fields use underscores, but style resources are named with dots, so the real style name
      // is looked up and the field name is used only as a fallback.
      Map<String, String> styleNames = styleNames(resDirs);
      for (CommittedR c : committed)
        for (Sym sy : c.syms)
          ids.append(String.format("%s:%s/%s = 0x%08x%n", arg("package"), sy.type,
              sy.type.equals("style") ? styleNames.getOrDefault(sy.name, sy.name) : sy.name, sy.id));
      Files.writeString(work.resolve("stable-ids.txt"), ids.toString());
      cmd.addAll(List.of("--stable-ids", work.resolve("stable-ids.txt").toString()));
    }
    // Added in reverse, so the app's archive is the last -R and overrides every AAR, and an AAR
    // earlier on the class path overrides later ones.
    for (int i = flats.size() - 1; i >= 0; i--) { cmd.add("-R"); cmd.add(flats.get(i).toString()); }
    // The compile lines are written even when cached compiles are skipped, so the file always
    // shows the full sequence needed to reproduce the link.
    Files.writeString(work.resolve("aapt-command.txt"), compileCmds + String.join(" ", cmd) + "\n");
    log("aapt2 compile: " + recompiled + " of " + flats.size() + " resource dirs compiled (others cached in " + compiled + ")");
    run(cmd, "aapt2 link", false);

    // ---- 5b. R classes of the AAR packages, AGP style: each one lists only the symbols of the
    //          AAR's own R.txt, with the ids of the final table (work/R.txt)
    Map<String, String> finalInts = new HashMap<>(), finalArrays = new HashMap<>();
    // R.txt lines are "int <type> <name> <value>" or "int[] styleable <name> { ... }". Ints are
    // keyed by "type name"; arrays are keyed by name alone and keep their brace list, which is
    // already a valid Java array initializer.
    for (String l : Files.readAllLines(rTxt)) {
      String[] p = l.split(" ", 4);
      if (p.length < 4) continue;
      if (p[0].equals("int")) finalInts.put(p[1] + " " + p[2], p[3].trim());
      else if (p[0].equals("int[]")) finalArrays.put(p[2], p[3].trim());
    }
    // TreeMaps keep packages, types and names sorted, so the generated source is the same from one
    // build to the next.
    Map<String, TreeMap<String, TreeMap<String, String>>> libR = new TreeMap<>(); // pkg -> type -> name -> decl
    int missingSyms = 0;
    for (Map.Entry<Aar, Path> e : dirs.entrySet()) {
      if (e.getKey().test()) continue;
      String pkg = manifestPackage(e.getValue().resolve("AndroidManifest.xml"));
      // The app package and the extra packages already got a full R from the link in gen, and
      // committed packages have their own source, so writing here would collide with those files.
      if (pkg == null || pkg.equals(arg("package")) || skip.contains(pkg) || extra.contains(pkg)) continue;
      // Created before the R.txt check, so an AAR without R.txt still gets an R class; AARs
      // sharing one manifest package fill the same map.
      TreeMap<String, TreeMap<String, String>> types = libR.computeIfAbsent(pkg, k -> new TreeMap<>());
      Path libTxt = e.getValue().resolve("R.txt");
      if (!Files.exists(libTxt)) continue;
      for (String l : Files.readAllLines(libTxt)) {
        String[] p = l.trim().split("\\s+", 4);
        if (p.length < 3) continue;
        // Each symbol takes its value from the final table, not from the AAR's R.txt, so ids match
        // the linked APK.
        String v = p[0].equals("int[]") ? finalArrays.get(p[2]) : finalInts.get(p[1] + " " + p[2]);
        if (v == null) { missingSyms++; continue; }
        types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2],
            p[0].equals("int[]") ? "public static final int[] " + p[2] + " = " + v + ";" : "public static final int " + p[2] + " = " + v + ";");
      }
    }
    for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> e : libR.entrySet()) {
      StringBuilder j = new StringBuilder("/* generated by build/AndroidResources.java from the AAR's R.txt */\npackage ")
          .append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
        j.append("\n  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
        for (String d : t.getValue().values()) j.append("    ").append(d).append('\n');
        j.append("  }\n");
      }
      j.append("}\n");
      Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, j.toString());
    }
    if (missingSyms > 0) log(missingSyms + " symbols of AAR R.txt files are not in the final table (resources of older versions of their dependencies); left out of their R");
    // One R for the app package, plus the extra packages and the per-AAR R classes; used only in
    // the summary.
    int rPackages = 1 + extra.size() + libR.size();

    // ---- 6. committed R ids == aapt ids ---------------------------------------------------
    if (!committed.isEmpty()) {
      Set<Integer> allIds = new HashSet<>();
      // Styleable ints in R.txt are index positions inside styleable arrays, not resource ids, so
      // they are left out of the set of real ids.
      for (Map.Entry<String, String> e : finalInts.entrySet()) if (!e.getKey().startsWith("styleable ")) allIds.add(Integer.decode(e.getValue()));
      List<String> errors = new ArrayList<>();
      int checked = 0;
      for (CommittedR c : committed) {
        for (Sym sy : c.syms) {
          String v = finalInts.get(sy.type + " " + sy.name);
          checked++;
          // Compared by numeric value, so a committed 0x7f010000 matches R.txt's value in any form
          // that Integer.decode accepts.
          if (v == null) errors.add(c.pkg + ".R." + sy.type + "." + sy.name + " is not a resource any more");
          else if (Integer.decode(v) != sy.id) errors.add(String.format("%s.R.%s.%s = 0x%08x but the resource table has %s", c.pkg, sy.type, sy.name, sy.id, v));
        }
        for (Map.Entry<String, int[]> st : c.styleables.entrySet())
          for (int v : st.getValue()) {
            checked++;
            // Only app-package ids (top byte 0x7f) are checked; framework attrs such as 0x0101xxxx
            // in a styleable array are not in this table.
            if ((v >>> 24) == 0x7f && !allIds.contains(v))
              errors.add(String.format("%s.R.styleable.%s contains 0x%08x which is no resource", c.pkg, st.getKey(), v));
          }
      }
      // symbols that the AAR's own R.txt has but the committed R lacks -> NoSuchFieldError at run time
      for (CommittedR c : committed)
        for (Path d : dirs.values()) {
          // Each committed R is compared against the R.txt of every unpacked AAR that declares the
          // same package, test AARs included.
          if (!c.pkg.equals(manifestPackage(d.resolve("AndroidManifest.xml"))) || !Files.exists(d.resolve("R.txt"))) continue;
          Set<String> have = new HashSet<>();
          c.syms.forEach(sy -> have.add(sy.type + " " + sy.name));
          c.styleables.keySet().forEach(n -> have.add("styleable " + n));
          for (String l : Files.readAllLines(d.resolve("R.txt"))) {
            String[] p = l.trim().split("\\s+", 4);
            if (p.length < 3 || have.contains(p[1] + " " + p[2])) continue;
            // Styleable index fields such as Foo_bar sit in the committed styleable class, but
            // parse only collects the int[] arrays there, so they are searched in the raw file
            // text.
            if (p[0].equals("int") && p[1].equals("styleable")) {
              if (!Pattern.compile("\\bint\\s+" + Pattern.quote(p[2]) + "\\s*=").matcher(Files.readString(c.file)).find())
                errors.add(c.pkg + ".R.styleable." + p[2] + " is missing (the AAR's R.txt has it)");
            } else errors.add(c.pkg + ".R." + p[1] + "." + p[2] + " is missing (the AAR's R.txt has it)");
          }
        }
      // Every mismatch is collected first, so a single failed build lists all out-of-sync symbols.
      if (!errors.isEmpty()) throw new IllegalStateException("committed R.java out of sync:\n  " + String.join("\n  ", errors));
      log("committed R ids verified against the resource table: " + checked + " values in " + skip);
    }

    // ---- 7. AAR classes onto the class path -------------------------------------------------
    // All AAR classes (compile, runtime and test-only AARs such as androidx.test:monitor) go to
    // target/classes. kotlinc must NOT write there (its <output> is target/kotlin-classes in the
    // POM): kotlinc 1.9 cannot resolve nested classes (Foo$Bar) that sit in its own -d directory.
    List<Path> js = new ArrayList<>();
    // Jars are added in class-path order, each AAR's classes.jar before its sorted libs jars;
    // extractJars keeps the first copy of any entry, so this order decides duplicates.
    for (Path d : dirs.values()) {
      if (Files.exists(d.resolve("classes.jar"))) js.add(d.resolve("classes.jar"));
      Path libs = d.resolve("libs");
      if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(js::add); }
    }
    int jars = js.size();
    extractJars(js, Paths.get(arg("classes")));

    // ---- 8. Robolectric build-system config -----------------------------------------------
    Path cfg = Paths.get(arg("test-classes")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "# written by build/AndroidResources.java\n"
        + "android_merged_manifest=" + Paths.get(arg("manifest")).toAbsolutePath() + "\n"
        + "android_resource_apk=" + Paths.get(arg("apk")).toAbsolutePath() + "\n"
        + "android_custom_package=" + arg("package") + "\n");
    log(String.format("aapt2: %d AARs (%d resource dirs, %d AAR resource files rewritten), R for %d packages, %d class jars, %d ms",
        aars.size(), resDirs.size(), fixedFiles, rPackages, jars, System.currentTimeMillis() - t0));
  }

  // ==========================================================================================
  // AAPT2 -> aapt v1 resource rewrites (AAR resources are produced for AAPT2)
  static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Covers both <id name="x"/> and <id name="x"></id>; both become an id item.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  /**
   * Only dimen values that end in %, such as 30%, become a generic dimen item.
   */
  static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
  static final Pattern FWD_ID = Pattern.compile("\"@id/(?!android:)");
  static final Pattern OVERLAYABLE = Pattern.compile("\\s*<overlayable\\b.*?</overlayable>", Pattern.DOTALL);

  /**
   * Returns the number of files written, which main stores in the stamp. Macros are collected from
   * every XML file of this res tree before any file is changed, so a reference in one file can use
   * a macro defined in another.
   */
  static int fixResources(Path res) throws IOException {
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    Map<String, String> macros = new HashMap<>();
    for (Path p : xmls) {
      Matcher m = MACRO.matcher(Files.readString(p));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    int changed = 0;
    for (Path p : xmls) {
      String t = Files.readString(p), o = t;
      // Any values directory counts, including qualified ones such as values-v21.
      boolean values = p.getParent().getFileName().toString().startsWith("values");
      if (!macros.isEmpty()) {
        t = MACRO.matcher(t).replaceAll("");
        // Up to five passes resolve macros whose bodies refer to other macros. An unknown macro
        // reference is left as is, so the loop ends after five passes instead of spinning forever.
        for (int guard = 0; guard < 5 && MACRO_REF.matcher(t).find(); guard++)
          t = MACRO_REF.matcher(t).replaceAll(mr -> Matcher.quoteReplacement(macros.getOrDefault(mr.group(1), mr.group())));
      }
      if (values) {
        t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");           // <id name=x/>
        t = PERCENT_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>"); // 30% in <dimen>
        t = OVERLAYABLE.matcher(t).replaceAll("");
        t = fixStyleables(t);
      } else {
        t = FWD_ID.matcher(t).replaceAll("\"@+id/"); // aapt v1 wants forward references to be declared
      }
      // A file is written only when its text changed, so untouched files keep their times.
      if (!t.equals(o)) { Files.writeString(p, t); changed++; }
    }
    return changed;
  }

  // inside <declare-styleable>: android: attrs must not carry a format (aapt v1 reads that as a
  // redefinition) and an attr listed twice is an error for aapt v1
  static String fixStyleables(String t) {
    // Quick exit for files without styleables; the line splitting below would keep their text
    // unchanged anyway.
    if (!t.contains("<declare-styleable")) return t;
    StringBuilder out = new StringBuilder();
    Set<String> seen = null;
    Pattern name = Pattern.compile("name=\"([^\"]+)\"");
    // The -1 limit keeps a trailing empty piece, and the last appended newline is cut off at the
    // end, so line breaks round-trip exactly.
    for (String l : t.split("\n", -1)) {
      String s = l.trim();
      // The set of names seen is reset for each styleable, so the same attr in two different
      // styleables is kept.
      if (s.startsWith("<declare-styleable")) seen = new HashSet<>();
      else if (s.startsWith("</declare-styleable")) seen = null;
      else if (seen != null && s.startsWith("<attr ")) {
        Matcher m = name.matcher(s);
        if (m.find()) {
          String n = m.group(1);
          if (n.startsWith("android:")) l = l.replaceAll("\\s*format=\"[^\"]*\"", "");
          // Only a self-closing duplicate is dropped; a repeated attr with enum or flag children
          // is kept.
          if (!seen.add(n) && s.endsWith("/>")) continue;
        }
      }
      out.append(l).append('\n');
    }
    return out.substring(0, out.length() - 1);
  }

  // ==========================================================================================
  // framework resources newer than the API-29 framework-res.apk
  static final Map<String, String> ATTR_FORMATS = Map.of("lStar", "float");

  /**
   * Returns the supplement APK, or null when every android: reference is known or none can be
   * resolved. main puts it before framework-res.apk among the -I inputs.
   */
  static Path buildFrameworkSupplement(Path work, Path frameworkRes, Path androidAll, List<Path> resDirs) throws Exception {
    // names + entry counts of framework-res.apk (cached)
    Path names = work.resolve("framework-res.names");
    String fwId = frameworkRes + " " + Files.getLastModifiedTime(frameworkRes).toMillis();
    // The cache file has the framework-res key on its first line, then one "idhex type name" line
    // per resource; it is rebuilt when the key changes.
    if (!Files.exists(names) || !Files.readAllLines(names).get(0).equals(fwId)) {
      Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString())
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      List<String> out = new ArrayList<>(List.of(fwId));
      // Takes "spec resource 0x01010000 android:attr/theme: ..." lines of the dump and keeps id,
      // type and name.
      Pattern spec = Pattern.compile("^\\s+spec resource 0x([0-9a-f]{8}) android:([a-z]+)/([^:]+):.*");
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null; ) {
          Matcher m = spec.matcher(l);
          if (m.matches()) out.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
        }
      }
      // A non-zero exit or fewer than 1000 parsed entries is treated as a failed dump, so a broken
      // listing never reaches the cache.
      if (p.waitFor() != 0 || out.size() < 1000) throw new IllegalStateException("aapt dump resources " + frameworkRes + " failed");
      Files.write(names, out);
    }
    Set<String> known = new HashSet<>();
    Map<Integer, Integer> typeCount = new HashMap<>(); // type id -> entry count in framework-res
    List<String> fw = Files.readAllLines(names);
    for (String l : fw.subList(1, fw.size())) {
      String[] p = l.split(" ", 3);
      known.add(p[1] + "/" + p[2]);
      // Parsed as a long, so any eight-digit hex value is accepted before it is cast to int.
      int id = (int) Long.parseLong(p[0], 16);
      // Keeps, per type byte, the highest entry index plus one: 0x010105ff gives type 0x01 a count
      // of 0x600.
      typeCount.merge((id >> 16) & 0xff, (id & 0xffff) + 1, Math::max);
    }
    // every android: reference in the app's and the AARs' resources
    Pattern ref = Pattern.compile("[@?]android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");
    // Also counts attrs that are only declared or set: <attr name="android:x"> and <item
    // name="android:x">, and attributes written android:x= in layouts.
    Pattern attrName = Pattern.compile("(?:<(?:attr|item)\\b[^>]*\\bname=\"android:([A-Za-z0-9_]+)\")|(?:\\sandroid:([A-Za-z0-9_]+)\\s*=)");
    // Sorted, so the generated public and values text, and with it the cache mark, are
    // deterministic.
    TreeSet<String> missing = new TreeSet<>();
    for (Path dir : resDirs) {
      if (!Files.isDirectory(dir)) continue;
      List<Path> xmls;
      try (Stream<Path> s = Files.walk(dir)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
      for (Path x : xmls) {
        String t = Files.readString(x);
        Matcher m = ref.matcher(t);
        while (m.find()) {
          String type = m.group(1) == null ? "attr" : m.group(1), n = m.group(2);
          if (!known.contains(type + "/" + n)) missing.add(type + "/" + n);
        }
        m = attrName.matcher(t);
        while (m.find()) {
          String n = m.group(1) != null ? m.group(1) : m.group(2);
          if (!known.contains("attr/" + n)) missing.add("attr/" + n);
        }
      }
    }
    missing.remove("attr/id"); // "@android:id/foo" is parsed with type id
    Path dir = work.resolve("framework-supplement");
    Path apk = work.resolve("framework-supplement.apk");
    if (missing.isEmpty()) return null;
    // real ids from the android-all jar that Robolectric runs (android.R$<type> constants)
    StringBuilder pub = new StringBuilder("<resources>\n"), val = new StringBuilder("<resources>\n");
    Map<Integer, Integer> maxIdx = new HashMap<>();
    List<String> unresolved = new ArrayList<>();
    // With the platform loader as parent, android.R can come only from the android-all jar;
    // forName with false reads constants without running static initializers.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
      for (String m : missing) {
        String type = m.substring(0, m.indexOf('/')), n = m.substring(m.indexOf('/') + 1);
        Integer id = null;
        try {
          // Field names use underscores, so a style such as Theme.Foo is looked up as Theme_Foo.
          Field f = Class.forName("android.R$" + type, false, cl).getField(n.replace('.', '_'));
          id = f.getInt(null);
        } catch (ReflectiveOperationException e) { /* not public in API 35 either */ }
        String decl = switch (type) {
          case "attr" -> ATTR_FORMATS.containsKey(n) ? "<attr name=\"" + n + "\" format=\"" + ATTR_FORMATS.get(n) + "\"/>" : "<attr name=\"" + n + "\"/>";
          case "color" -> "<color name=\"" + n + "\">#ff808080</color>";
          case "dimen" -> "<dimen name=\"" + n + "\">0dp</dimen>";
          case "string" -> "<string name=\"" + n + "\"></string>";
          case "integer" -> "<integer name=\"" + n + "\">0</integer>";
          case "bool" -> "<bool name=\"" + n + "\">false</bool>";
          case "style" -> "<style name=\"" + n + "\"/>";
          case "id" -> "<item type=\"id\" name=\"" + n + "\"/>";
          case "drawable" -> "<drawable name=\"" + n + "\">#00000000</drawable>";
          default -> null;
        };
        // Names without a public constant, and types without a declaration template, are reported
        // and left out.
        if (id == null || decl == null) { unresolved.add(m); continue; }
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, n, id));
        val.append("  ").append(decl).append('\n');
        // Highest used entry index per type byte, for the padding below.
        maxIdx.merge((id >> 16) & 0xff, id & 0xffff, Math::max);
      }
    }
    if (!unresolved.isEmpty()) log("WARNING: framework references in neither framework-res.apk nor android.R (left to aapt): " + unresolved);
    if (maxIdx.isEmpty()) return null;
    // pad each type so that its entry count is >= framework-res.apk's (this apk is the first -I)
    for (Map.Entry<Integer, Integer> e : maxIdx.entrySet()) {
      int t = e.getKey(), idx = Math.max(e.getValue() + 1, typeCount.getOrDefault(t, 0));
      String type = typeName(fw, t);
      String n = "zz_supplement_pad_" + type;
      // The id is built from package 0x01, the type byte and the pad index, e.g. 0x01010621.
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x01%02x%04x\"/>%n", type, n, t, idx));
      val.append("  ").append(switch (type) {
        case "attr" -> "<attr name=\"" + n + "\" format=\"integer\"/>";
        case "color" -> "<color name=\"" + n + "\">#00000000</color>";
        case "style" -> "<style name=\"" + n + "\"/>";
        default -> "<item type=\"" + type + "\" name=\"" + n + "\">0</item>";
      }).append('\n');
    }
    String content = pub + "</resources>\n" + val + "</resources>\n";
    Path mark = work.resolve("framework-supplement.content");
    // The APK is reused only when the generated declarations are identical to those it was built
    // from.
    if (Files.exists(apk) && Files.exists(mark) && Files.readString(mark).equals(content)) return apk;
    deleteTree(dir);
    // A complete throwaway aapt project is written: a manifest with package "android", public.xml
    // fixing each id, and values.xml with the declarations.
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
    Files.writeString(dir.resolve("res/values/values.xml"), val + "</resources>\n");
    // -x: package id 0x01 like the framework itself
    run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()), "aapt (framework supplement)");
    // The mark is written only after aapt succeeded, so a failed build leaves no mark that claims
    // an APK.
    Files.writeString(mark, content);
    log("framework supplement: " + missing.size() + " resources newer than " + arg("framework-res") + " -> " + apk);
    return apk;
  }

  /**
   * Returns the type name of the first framework entry with this type byte; it throws when
   * framework-res.apk has no entry of that type.
   */
  static String typeName(List<String> fw, int typeId) {
    for (String l : fw.subList(1, fw.size())) {
      String[] p = l.split(" ", 3);
      if (((Long.parseLong(p[0], 16) >> 16) & 0xff) == typeId) return p[1];
    }
    throw new IllegalStateException("type " + typeId);
  }

  // ==========================================================================================
  record Sym(String type, String name, int id) {}

  /**
   * One committed R.java: file is searched again by the consistency check, syms holds every int
   * field outside styleable, and styleables maps each array name to its values.
   */
  static class CommittedR {
    Path file;
    String pkg;
    List<Sym> syms = new ArrayList<>();
    Map<String, int[]> styleables = new LinkedHashMap<>();

    static CommittedR parse(Path f) throws IOException {
      CommittedR c = new CommittedR();
      c.file = f;
      // Comments are stripped first, so commented-out fields or package lines are not parsed.
      String t = Files.readString(f).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
      Matcher pm = Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(t);
      if (!pm.find()) throw new IllegalStateException("no package in " + f);
      c.pkg = pm.group(1);
      Matcher cm = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(t);
      List<int[]> starts = new ArrayList<>();
      List<String> types = new ArrayList<>();
      // Every nested class except R marks a resource type; its body runs from its opening brace to
      // the next nested class, or to the end of the file.
      while (cm.find()) { if (!cm.group(1).equals("R")) { types.add(cm.group(1)); starts.add(new int[] {cm.end()}); } }
      for (int i = 0; i < types.size(); i++) {
        String body = t.substring(starts.get(i)[0], i + 1 < types.size() ? starts.get(i + 1)[0] : t.length());
        String type = types.get(i);
        if (type.equals("styleable")) {
          // Accepts both "= { ... }" and "= new int[] { ... }" array initializers.
          Matcher am = Pattern.compile("int\\[\\]\\s+(\\w+)\\s*=\\s*(?:new\\s+int\\s*\\[\\s*\\]\\s*)?\\{([^}]*)\\}").matcher(body);
          while (am.find())
            c.styleables.put(am.group(1), Arrays.stream(am.group(2).split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .mapToInt(s -> Integer.decode(s)).toArray());
        } else {
          Matcher fm = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(body);
          while (fm.find()) c.syms.add(new Sym(type, fm.group(1), (int) Long.decode(fm.group(2)).longValue()));
        }
      }
      return c;
    }
  }

  // R field name -> resource name for styles (Base_CardView -> Base.CardView)
  static Map<String, String> styleNames(List<Path> resDirs) throws IOException {
    // Maps R field names to real style names. The first resource directory wins, and the app's res
    // is listed first.
    Map<String, String> m = new HashMap<>();
    Pattern p = Pattern.compile("<style\\s+[^>]*name=\"([^\"]+)\"");
    for (Path d : resDirs) {
      if (!Files.isDirectory(d)) continue;
      List<Path> xmls;
      try (Stream<Path> s = Files.walk(d)) { xmls = s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList()); }
      for (Path x : xmls) {
        Matcher mm = p.matcher(Files.readString(x));
        while (mm.find()) m.putIfAbsent(mm.group(1).replace('.', '_'), mm.group(1));
      }
    }
    return m;
  }

  static long newest(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      // A file whose time cannot be read counts as newest, which forces a recompile. Since the
      // walk includes the directory itself, the result is never the empty-stream 0.
      return s.mapToLong(p -> { try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return Long.MAX_VALUE; } }).max().orElse(0);
    }
  }

  /**
   * Null when there is no manifest or no package attribute; callers then skip that AAR.
   */
  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = Pattern.compile("<manifest\\b[^>]*\\bpackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  // ==========================================================================================
  static void run(List<String> cmd, String what) throws Exception { run(cmd, what, true); }

  /**
   * stderr is merged into stdout so that both come through one reader and cannot block each other.
   */
  static void run(List<String> cmd, String what, boolean echo) throws Exception {
    if (echo) log("$ " + String.join(" ", cmd.stream().map(s -> s.length() < 300 ? s : s.substring(0, 300) + "...(" + s.length() + " chars)").collect(Collectors.toList())));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    int noise = 0;
    List<String> out = new ArrayList<>();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        // harmless: the supplement and framework-res.apk have different entry counts per type
        if (l.contains("ResourceType W") && (l.contains("entry count inconsistent") || l.contains("is beyond type entryCount"))) noise++;
        else if (!l.isBlank()) out.add(l);
      }
    }
    int rc = p.waitFor();
    // Output is logged before the exit code is checked, so a failure still shows the tool's
    // messages.
    out.forEach(AndroidResources::log);
    if (rc != 0) throw new IllegalStateException(what + " failed with exit code " + rc);
    if (noise > 0) log("(" + noise + " 'entry count' warnings from mixing framework-res.apk with the supplement suppressed)");
  }

  /**
   * Every message carries one prefix so it stands out in the Maven log.
   */
  static void log(String s) { System.out.println("[android-resources] " + s); }

  // extract class jars into one directory (first entry wins; colliding META-INF/*.kotlin_module
  // files are renamed so that kotlinc still sees every module's top-level declarations)
  static void extractJars(List<Path> jars, Path out) throws IOException {
    StringBuilder id = new StringBuilder();
    for (Path j : jars) id.append(j).append(' ').append(Files.getLastModifiedTime(j).toMillis()).append('\n');
    Path probe = out.resolve("META-INF/aar-classes.list");
    if (Files.exists(probe) && Files.readString(probe).equals(id.toString())) { log("AAR classes up to date in " + out); return; }
    Set<String> seen = new HashSet<>();
    int dup = 0;
    for (Path j : jars) {
      try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(j)))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
          String n = e.getName();
          // Directories, the jar manifests and signature files are skipped; only classes and other
          // entries reach the merged directory.
          if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
          // The first copy keeps its name; later ones become foo_2.kotlin_module,
          // foo_3.kotlin_module and so on, until the name is unused.
          if (n.endsWith(".kotlin_module")) for (int i = 2; seen.contains(n); i++) n = e.getName().replace(".kotlin_module", "_" + i + ".kotlin_module");
          if (!seen.add(n)) { dup++; continue; }
          Path f = out.resolve(n).normalize();
          // Entry names that normalize to a path outside the target directory abort the
          // extraction.
          if (!f.startsWith(out)) throw new IOException("bad entry " + n);
          Files.createDirectories(f.getParent());
          Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    Files.createDirectories(probe.getParent());
    // Written last, so an interrupted extraction leaves no matching list and is repeated.
    Files.writeString(probe, id.toString());
    log("AAR classes: " + jars.size() + " jars, " + seen.size() + " files -> " + out + (dup > 0 ? " (" + dup + " duplicates skipped)" : ""));
  }

  /**
   * Directory entries are skipped because each file's parent directories are created on demand.
   */
  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory()) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // Same rule as for class jars: an entry that resolves outside dest stops the unpack.
        if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    // A missing path is fine; callers use this to clear directories that may not exist yet.
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts children before their parents, so each directory is empty when it is
      // deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
