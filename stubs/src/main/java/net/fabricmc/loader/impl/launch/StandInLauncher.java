// Stand-in for Fabric Loader's launcher: applies every fabric.mod.json's mixins through the
// transforming class loader, runs the mods' client entrypoints, then starts the client.
package net.fabricmc.loader.impl.launch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class StandInLauncher {
    private static TransformingClassLoader loader;

    private StandInLauncher() {}

    public static void main(String[] args) throws Exception {
        final var gameLoader = bootstrap();
        Thread.currentThread().setContextClassLoader(gameLoader);
        runEntrypoints("client");
        gameLoader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    static TransformingClassLoader loader() {
        return loader;
    }

    /**
     * Runs once per JVM; later calls return the same loader.
     */
    public static synchronized TransformingClassLoader bootstrap() {
        if (loader != null) {
            return loader;
        }
        loader = new TransformingClassLoader(StandInLauncher.class.getClassLoader());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (final JsonObject mod : mods()) {
            if (mod.has("mixins")) {
                for (final JsonElement config : mod.getAsJsonArray("mixins")) {
                    // An object entry's environment field is never read, so every config applies
                    // on the client, while Fabric Loader skips configs marked for the other side.
                    Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        final var service = (StandInMixinService) MixinService.getService();
        service.goToDefaultPhase();
        loader.setTransformer(service.createTransformer());
        MixinExtrasBootstrap.init();
        return loader;
    }

    /**
     * Instantiates each mod's entrypoints of the kind in the game class loader and calls them.
     */
    public static void runEntrypoints(String kind) throws ReflectiveOperationException {
        for (final JsonObject mod : mods()) {
            final JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(kind)) {
                for (final JsonElement entrypoint : entrypoints.getAsJsonArray(kind)) {
                    // Takes only plain class-name strings; Fabric Loader also accepts objects with
                    // a value and an adapter.
                    final Class<?> type = bootstrap().loadClass(entrypoint.getAsString());
                    // Calls onInitializeClient for every kind; Fabric Loader calls the kind's own
                    // interface method, such as onInitialize for main.
                    type.getMethod("onInitializeClient").invoke(type.getConstructor().newInstance());
                }
            }
        }
    }

    private static List<JsonObject> mods() {
        final List<JsonObject> mods = new ArrayList<>();
        try {
            for (final URL url : Collections.list(StandInLauncher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new Gson().fromJson(reader, JsonObject.class));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }
}
