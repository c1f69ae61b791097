// Stand-in for FML's paths: the game folder is run/ unless the system property solrovia.gameDir names another.
package net.neoforged.fml.loading;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Paths.get(System.getProperty("solrovia.gameDir", "run")).toAbsolutePath().normalize();
        Path path = relative.isEmpty() ? root : root.resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (java.io.IOException ignored) {
            // The caller reports a failure when it writes there.
        }
        return path;
    }
}
