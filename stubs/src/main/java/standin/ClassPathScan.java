// Part of the stand-in host: lists folders and classes of class path roots (directories and jars).
package standin;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClassPathScan {
    private ClassPathScan() {
    }

    /** The names of the entries directly inside the folder that the URL points at. */
    public static List<String> children(URL folder) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        if ("jar".equals(folder.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) folder.openConnection();
            String prefix = connection.getEntryName() + "/";
            try (JarFile jar = new JarFile(Paths.get(toUri(connection.getJarFileURL())).toFile())) {
                jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(prefix) && n.length() > prefix.length())
                        .map(n -> n.substring(prefix.length()).split("/")[0]).forEach(names::add);
            }
        } else {
            try (Stream<Path> list = Files.list(Paths.get(toUri(folder)))) {
                list.forEach(p -> names.add(p.getFileName().toString()));
            }
        }
        return new ArrayList<>(names);
    }

    /** The binary names of all classes under the class path root that holds the given resource. */
    public static List<String> classesBeside(URL resource, String resourcePath) throws IOException {
        List<String> classes = new ArrayList<>();
        if ("jar".equals(resource.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) resource.openConnection();
            try (JarFile jar = new JarFile(Paths.get(toUri(connection.getJarFileURL())).toFile())) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("-"))
                        .forEach(n -> classes.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root = Paths.get(toUri(resource));
            for (int i = 0; i < resourcePath.split("/").length; i++) {
                root = root.getParent();
            }
            Path base = root;
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(p -> p.toString().endsWith(".class")).map(p -> base.relativize(p).toString())
                        .filter(n -> !n.contains("-"))
                        .forEach(n -> classes.add(n.substring(0, n.length() - 6).replace(java.io.File.separatorChar, '.')));
            }
        }
        classes.sort(null);
        return classes;
    }

    private static java.net.URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
