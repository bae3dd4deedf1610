import java.io.*;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * What Android's Gradle plugin would do, run by Maven before compiling:
 * unpacks the AARs in target/aar (their classes into target/classes, so both class paths have them),
 * links the app's res with theirs by Debian's aapt into target/prep/resources.ap_, compiles the
 * libraries' R classes and writes the manifest that Robolectric reads (target/prep/AndroidManifest.xml).
 */
public class Prep {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] args) throws Exception {
    Path target = Path.of(args[0]), prep = target.resolve("prep"), gen = prep.resolve("gen");
    if (upToDate(prep.resolve("resources.ap_"), "pom.xml", "build", "src/main/AndroidManifest.xml", "src/main/res")) return;
    delete(prep);
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", prep + "/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"));
    Set<String> packages = new TreeSet<>();
    StringBuilder activities = new StringBuilder();
    for (Path aar : list(target.resolve("aar"))) {
      Path res = prep.resolve("res").resolve(aar.getFileName().toString());
      String manifest = "";
      boolean hasR = false;
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String name = e.getName();
          byte[] data = zip.getInputStream(e).readAllBytes();
          if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) unzip(data, target.resolve("classes"));
          else if (name.startsWith("res/") && !e.isDirectory()) write(res.resolve(name.substring(4)), name.endsWith(".xml") ? forAapt1(data) : data);
          else if (name.equals("AndroidManifest.xml")) manifest = new String(data, "UTF-8");
          else if (name.equals("R.txt")) hasR = data.length > 0;
        }
      }
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
      if (hasR && m.find()) packages.add(m.group(1));
      if (Files.isDirectory(res)) aapt.addAll(List.of("-S", res.toString()));
      Matcher a = Pattern.compile("(?s)<activity\\b[^>]*?/>|<activity\\b.*?</activity>").matcher(manifest);
      while (a.find()) activities.append(a.group()).append('\n');
    }
    // The app's manifest with the libraries' activities (ui-test-manifest declares ComponentActivity).
    String app = Files.readString(Path.of("src/main/AndroidManifest.xml"));
    write(prep.resolve("AndroidManifest.xml"), app.replace("</application>", activities + "</application>").getBytes("UTF-8"));
    packages.remove("com.belvalin.app");
    aapt.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", prep + "/resources.ap_"));
    Files.createDirectories(gen);
    if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
    // The app's own R.java is committed in src/main/java; compile only the libraries' R classes.
    Files.delete(gen.resolve("com/belvalin/app/R.java"));
    List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
    try (Stream<Path> s = Files.walk(gen)) { s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString())); }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed");
  }

  /** aapt2 -> aapt v1: <id/> as <item type="id"/>; framework attrs unknown to API 29 made local or dropped. */
  static byte[] forAapt1(byte[] data) throws IOException {
    String s = new String(data, "UTF-8")
        .replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
        .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    return s.getBytes("UTF-8");
  }

  /** Whether out is newer than every file under the inputs (so a warm build skips all this). */
  static boolean upToDate(Path out, String... inputs) throws IOException {
    if (!Files.exists(out)) return false;
    FileTime made = Files.getLastModifiedTime(out);
    for (String in : inputs) {
      try (Stream<Path> s = Files.walk(Path.of(in))) {
        if (s.anyMatch(p -> { try { return Files.getLastModifiedTime(p).compareTo(made) > 0; } catch (IOException e) { return true; } })) return false;
      }
    }
    return true;
  }

  static void unzip(byte[] jar, Path dir) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (!e.isDirectory()) write(dir.resolve(e.getName()), in.readAllBytes());
    }
  }

  static void write(Path p, byte[] data) throws IOException {
    Files.createDirectories(p.getParent());
    Files.write(p, data);
  }

  static List<Path> list(Path dir) throws IOException {
    try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
  }

  static void delete(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }
}
