/*
 * Per-world hosting settings stored as pretty-printed JSON through Gson, where each public field
 * is one key. Service values pass through a custom adapter that writes each constant's
 * SerializedName string and reads unknown strings back as MCPACKS. deserialize builds a config
 * from file text and save writes it back, logging IO errors instead of throwing them. Other
 * classes change the public fields directly and then call save.
 */
package moe.pelsatec.pakko.config;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import moe.pelsatec.pakko.PakkoClient;

import net.minecraft.network.chat.Component;

import org.apache.commons.io.FileUtils;

public final class WorldConfig {
    /**
     * Registering Service.Adapter sends every Service read and write through its name maps and its
     * fallback to MCPACKS.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(Service.class, new Service.Adapter()).create();
    public boolean enabled = true;
    public Service hostingService = Service.MCPACKS;
    public boolean packsRequiredToJoin = false;
    public List<String> enabledPacks = new ArrayList<String>();
    /**
     * Top-level folders under each namespace that PackHostInstance.mergePacks copies into the
     * merged zip; files in folders not listed here are left out of the hosted pack.
     */
    public List<String> appliedDirectories = Lists.newArrayList("atlases", "blockstates", "equipment", "font", "items", "lang", "models", "particles", "post_effect", "shaders", "sounds", "texts", "textures", "waypoint_style");

    public enum Service {
        @SerializedName("mcpacks.dev")
        MCPACKS(Component.translatable("pakko.services.mcpacks_dev.desc")),
        @SerializedName("litterbox")
        LITTERBOX(Component.translatable("pakko.services.litterbox.desc")),
        @SerializedName("/tmp/files")
        TMP_FILES(Component.translatable("pakko.services.tmp_files.desc"));

        private final Component desc;

        Service(Component desc) {
            this.desc = desc;
        }

        public Component description() {
            return desc;
        }

        /**
         * Builds both maps once from the enum constants, so read and write each become a single
         * map lookup.
         */
        static final class Adapter extends TypeAdapter<Service> {
            private final Map<String, Service> nameToConstant = new HashMap<String, Service>();
            private final Map<Service, String> constantToName = new HashMap<Service, String>();

            public Adapter() {
                for (final Service constant : Service.values()) {
                    String name = constant.name();
                    try {
                        // getField finds the public field that backs the enum constant, and a
                        // SerializedName on it replaces name() as the wire string; a constant
                        // without the annotation keeps its plain constant name.
                        final SerializedName annotation = Service.class.getField(name).getAnnotation(SerializedName.class);
                        if (annotation != null) {
                            name = annotation.value();
                        }
                    } catch (final NoSuchFieldException ignored) {
                    }
                    this.nameToConstant.put(name, constant);
                    this.constantToName.put(constant, name);
                }
            }

            @Override
            public void write(JsonWriter out, Service value) throws IOException {
                out.value(this.constantToName.get(value));
            }

            @Override
            public Service read(JsonReader in) throws IOException {
                final String value = in.nextString();
                // deprecate filebin
                if (value.equals("filebin")) {
                    PakkoClient.LOGGER.error("Filebin has been deprecated, falling back to MCPacks.dev");
                    return MCPACKS;
                }
                // For example "litterbox" maps to LITTERBOX, while an unrecognised string such as
                // "foo" silently becomes MCPACKS; "filebin" is checked first only so that it also
                // logs an error.
                return this.nameToConstant.getOrDefault(value, MCPACKS);
            }
        }
    }

    public WorldConfig() {
    }

    public String serialize() {
        return GSON.toJson(this);
    }

    /**
     * Gson creates instances through the no-arg constructor, so field initialisers supply any key
     * absent from the JSON; malformed JSON throws a JsonParseException to the caller instead of
     * returning a default.
     */
    public static WorldConfig deserialize(String json) {
        // An empty file holds no keys, so every default stays.
        return Objects.requireNonNullElseGet(GSON.fromJson(json, WorldConfig.class), WorldConfig::new);
    }

    /**
     * Overwrites the file and creates missing parent folders; an IOException is only logged, so
     * the caller cannot tell that the save failed.
     */
    public void save(Path path) {
        try {
            FileUtils.writeStringToFile(path.toFile(), serialize(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PakkoClient.LOGGER.error("Failed to save world config", e);
        }
    }
}
