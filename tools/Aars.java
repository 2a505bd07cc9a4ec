import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step: puts the classes of the copied AndroidX jars and aars into the output folder, with
 * the Kotlin module files that top-level functions need, and an R class for each aar's package.
 * An aar's R.txt gives every id as 0x0; here each (type, name) gets one id, the same in every
 * package, as an app's build would give it. Usage: java Aars.java AAR_DIR CLASSES_DIR
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[1]);
        Path done = out.resolve(".aars");
        if (Files.exists(done)) return;
        Map<String, List<String>> rTxtByPackage = new TreeMap<>();
        List<Path> files;
        try (Stream<Path> list = Files.list(Paths.get(args[0]))) {
            files = list.sorted().toList();
        }
        for (Path file : files) {
            if (file.toString().endsWith(".jar")) {
                try (InputStream in = Files.newInputStream(file)) {
                    unpack(in, out);
                }
                continue;
            }
            try (ZipFile aar = new ZipFile(file.toFile())) {
                ZipEntry classes = aar.getEntry("classes.jar");
                if (classes != null) unpack(aar.getInputStream(classes), out);
                ZipEntry rTxt = aar.getEntry("R.txt");
                if (rTxt == null) continue;
                String manifest = new String(aar.getInputStream(aar.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (!pkg.find()) continue;
                String text = new String(aar.getInputStream(rTxt).readAllBytes(), StandardCharsets.UTF_8);
                rTxtByPackage.computeIfAbsent(pkg.group(1), p -> new ArrayList<>()).addAll(text.lines().toList());
            }
        }
        Map<String, Integer> ids = new HashMap<>();
        Path sources = Files.createTempDirectory("r-classes");
        List<String> javaFiles = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : rTxtByPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : entry.getValue()) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) continue;
                String value = parts[0].equals("int[]") ? "{" + parts[3].replaceAll("[{}]", "") + "}"
                        : parts[1].equals("styleable") ? parts[3]
                        : "0x" + Integer.toHexString(ids.computeIfAbsent(parts[1] + "/" + parts[2], k -> 0x7f000000 + ids.size()));
                types.computeIfAbsent(parts[1], t -> new StringBuilder())
                        .append("    public static ").append(parts[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + entry.getKey() + ";\npublic final class R {\n");
            types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            Path file = Files.createDirectories(sources.resolve(entry.getKey().replace('.', '/'))).resolve("R.java");
            Files.writeString(file, java.append("}\n"));
            javaFiles.add(file.toString());
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        javac.addAll(javaFiles);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) System.exit(1);
        Files.createFile(done);
    }

    /** Copies the classes and Kotlin module files of a jar into [out]. */
    private static void unpack(InputStream jar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || !(name.endsWith(".class") || name.endsWith(".kotlin_module"))) continue;
                if (name.startsWith("META-INF/versions/")) continue;
                Path target = out.resolve(name);
                Files.createDirectories(target.getParent());
                Files.copy(new ByteArrayInputStream(zip.readAllBytes()), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
