// Stand-in for Minecraft's Language: the en_us texts of every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance;

    private final Map<String, String> texts = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.loadAll();
        }
        return instance;
    }

    /** Reads the lang files again, e.g. after mods were added to the class path. */
    public static synchronized void reload() {
        instance = null;
    }

    private void loadAll() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String namespace : standin.ClassPathScan.children(root)) {
                    URL lang = loader.getResource("assets/" + namespace + "/lang/en_us.json");
                    if (lang != null) {
                        read(lang);
                    }
                }
            }
        } catch (java.io.IOException e) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Could not read lang files: {}", e.toString());
        }
    }

    private void read(URL url) throws java.io.IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            object.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return texts.getOrDefault(key, fallback);
    }
}
