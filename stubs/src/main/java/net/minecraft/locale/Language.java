// Stand-in for Minecraft's Language: en_us.json of "minecraft" and of every mod whose fabric.mod.json
// is on the class path; an unknown key shows as itself.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Language {
    private static Map<String, String> table;

    private Language() {}

    public static synchronized String get(String key) {
        if (table == null) {
            table = load();
        }
        return table.getOrDefault(key, key);
    }

    /**
     * Only the class path is read here, while Minecraft's client language also takes lang files
     * from the selected resource packs.
     */
    private static Map<String, String> load() {
        final var gson = new Gson();
        final var loader = Language.class.getClassLoader();
        final Map<String, String> map = new HashMap<>();
        try {
            final Set<String> namespaces = new LinkedHashSet<>(Set.of("minecraft"));
            for (final URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                namespaces.add(read(gson, url).get("id").getAsString());
            }
            for (final String namespace : namespaces) {
                for (final URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    read(gson, url).entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return map;
    }

    private static JsonObject read(Gson gson, URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }
}
