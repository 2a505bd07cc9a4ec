import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step: puts the classes of the copied AndroidX jars and aars into the output folder, with
 * the Kotlin module files that top-level functions need, and an R class for each aar's package.
 * An aar's R.txt gives every id as 0x0; here each (type, name) gets one id, the same in every
 * package, as an app's build gives it. Usage: java Aars.java AAR_DIR CLASSES_DIR
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]), done = out.resolve(".aars");
        // The marker is written only after javac succeeds, so a failed run redoes everything.
        if (Files.exists(done)) return;
        Path sources = Files.createTempDirectory("r");
        Map<String, Integer> ids = new HashMap<>();
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        // Sorting fixes the order in which ids are handed out, so they are the same on every run.
        for (Path file : Files.list(Path.of(args[0])).sorted().toList()) {
            if (file.toString().endsWith(".jar")) {
                unpack(Files.newInputStream(file), out);
                continue;
            }
            try (ZipFile aar = new ZipFile(file.toFile())) {
                unpack(aar.getInputStream(aar.getEntry("classes.jar")), out);
                ZipEntry rTxt = aar.getEntry("R.txt");
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(read(aar, "AndroidManifest.xml"));
                if (rTxt == null || !pkg.find()) continue;
                Map<String, StringBuilder> types = new HashMap<>();
                for (String line : read(aar, "R.txt").split("\n")) {
                    // A limit of 4 keeps an array value with spaces in one piece.
                    String[] p = line.split(" ", 4);
                    if (p.length < 4) continue;
                    // Styleable ints keep their R.txt value because they are indexes into an
                    // int[], not ids. Arrays are stripped of braces and re-wrapped.
                    String value = p[0].equals("int[]") ? "{" + p[3].replaceAll("[{}]", "") + "}"
                            : p[1].equals("styleable") ? p[3]
                            : String.valueOf(ids.computeIfAbsent(p[1] + "/" + p[2], k -> 0x7f000000 + ids.size()));
                    types.computeIfAbsent(p[1], t -> new StringBuilder())
                            .append("public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
                }
                StringBuilder java = new StringBuilder("package " + pkg.group(1) + ";\npublic final class R {\n");
                types.forEach((type, fields) -> java.append("public static final class ").append(type).append(" {\n").append(fields).append("}\n"));
                Path r = Files.createDirectories(sources.resolve(pkg.group(1).replace('.', '/'))).resolve("R.java");
                javac.add(Files.writeString(r, java.append("}\n")).toString());
            }
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) System.exit(1);
        Files.createFile(done);
    }

    private static String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }

    /** Copies the classes and Kotlin module files of a jar into out. */
    private static void unpack(InputStream jar, Path out) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Only base-version classes are copied, not those under META-INF/versions.
                if (name.startsWith("META-INF/versions/") || !(name.endsWith(".class") || name.endsWith(".kotlin_module"))) continue;
                Files.createDirectories(out.resolve(name).getParent());
                // A class in a later file replaces one of the same name.
                Files.copy(zip, out.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
