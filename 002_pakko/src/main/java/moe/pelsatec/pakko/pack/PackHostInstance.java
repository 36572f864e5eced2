/*
 * Holds the hosting state for one world. This is a private PackRepository limited to the user
 * packs the client currently has selected, the WorldConfig being edited, and a queue of upload
 * events. Setters raise a changed flag only on a real change, and update writes the required flag
 * and the selected pack ids into the config and saves it. mergePacks writes the selected packs'
 * assets into one zip. upload sends that zip through the current FileUploader on the worker
 * thread, while pollEvents drains the progress events on the screen's side.
 */
package moe.pelsatec.pakko.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import moe.pelsatec.pakko.PakkoClient;
import moe.pelsatec.pakko.config.WorldConfig;
import moe.pelsatec.pakko.util.FileUploader;
import moe.pelsatec.pakko.util.FileUploaders;
import moe.pelsatec.pakko.util.PakkoPackRepository;

import net.fabricmc.fabric.impl.resource.pack.ModResourcePackCreator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackHostInstance {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced by setService or setUploader and read by upload on the worker thread.
     */
    private @NotNull FileUploader uploader;
    /**
     * A working copy of packsRequiredToJoin; only update writes it back to the config.
     */
    private boolean required;
    private final Path configPath;
    private final PackRepository repository;
    private final WorldConfig worldConfig;
    /**
     * Filled by the uploader and by upload on the worker thread, and drained by pollEvents;
     * LinkedBlockingQueue allows adding and draining from the two threads at once.
     */
    private final BlockingQueue<FileUploader.TransferEvent> eventQueue;
    /**
     * The list that pollEvents returns is a read-only view of this buffer, so the next poll
     * empties and refills it.
     */
    private final List<FileUploader.TransferEvent> events;
    /**
     * Set by setters on a real change and by update when the pack selection differs; only
     * consumeChanged clears it.
     */
    private boolean changed;

    public PackHostInstance(
            @NotNull FileUploader uploader,
            Path configPath,
            WorldConfig config
    ) {
        this.uploader = uploader;
        this.configPath = configPath;
        this.required = config.packsRequiredToJoin;

        // Only the packs selected in the client at construction time are offered; later changes to
        // the client's selection are not seen here.
        final PackRepository parentRepository = Minecraft.getInstance().getResourcePackRepository();
        this.repository = new PackRepository(
                new SimpleRepositorySource(parentRepository.getSelectedPacks())
        );
        ((PakkoPackRepository) this.repository).pakko$filterAvailable((pack) -> pack.getPackSource() != PackSource.BUILT_IN && pack.getPackSource() != ModResourcePackCreator.RESOURCE_PACK_SOURCE);
        // Reload runs after the filter that excludes built-in and mod-provided sources is
        // installed, so only the player's own packs become available.
        this.repository.reload();
        // Applying the saved ids after reload restores the selection stored in pakko.json.
        this.repository.setSelected(config.enabledPacks);
        this.worldConfig = config;
        this.eventQueue = new LinkedBlockingQueue<>();
        this.events = new ArrayList<>();
        this.changed = false;
    }

    public boolean isEnabled() {
        return worldConfig.enabled;
    }

    /**
     * Comparing first means that setting the same value again does not mark the config as changed.
     */
    public void setEnabled(boolean enabled) {
        if (worldConfig.enabled != enabled) {
            changed = true;
        }
        worldConfig.enabled = enabled;
    }

    public void toggleEnabled() {
        this.setEnabled(!worldConfig.enabled);
    }

    public void setUploader(@NotNull FileUploader uploader) {
        this.uploader = uploader;
    }

    public void setRequired(boolean required) {
        if (this.required != required) {
            changed = true;
        }
        this.required = required;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void toggleRequired() {
        this.setRequired(!this.required);
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void consumeChanged() {
        this.changed = false;
    }

    public PackRepository getRepository() {
        return this.repository;
    }

    public WorldConfig.Service getService() {
        return this.worldConfig.hostingService;
    }

    /**
     * Keeps uploader matched to the saved service, so changing the setting also changes where the
     * next upload goes.
     */
    public void setService(WorldConfig.Service service) {
        if (this.worldConfig.hostingService != service) {
            changed = true;
        }
        this.worldConfig.hostingService = service;
        switch (this.worldConfig.hostingService) {
            case MCPACKS -> this.uploader = FileUploaders.MCPACKS;
            case LITTERBOX -> this.uploader = FileUploaders.LITTERBOX;
            case TMP_FILES -> this.uploader = FileUploaders.TMP_FILES;
        }
    }

    public boolean hasPacks() {
        return !this.repository.getSelectedPacks().isEmpty();
    }

    public int getPackCount() {
        return this.repository.getSelectedPacks().size();
    }

    /**
     * Saves every time it is called, even with no changes. The List.equals comparison depends on
     * order, so reordering the same packs also sets changed.
     */
    public void update() {
        worldConfig.packsRequiredToJoin = required;
        final List<String> oldEnabledPacks = new ArrayList<>(worldConfig.enabledPacks);
        worldConfig.enabledPacks.clear();
        worldConfig.enabledPacks.addAll(this.repository.getSelectedIds());
        if (!oldEnabledPacks.equals(worldConfig.enabledPacks)) {
            this.changed = true;
        }
        worldConfig.save(configPath);
    }

    /**
     * Returns pakko/temp/pack-merged.zip in the config folder, or null if any read or write fails.
     * The path is reused, so each merge replaces the previous zip.
     */
    public @Nullable File mergePacks() {
        final var tempPath = FabricLoader.getInstance().getConfigDir().resolve("pakko/temp");
        if (!tempPath.toFile().exists()) {
            tempPath.toFile().mkdirs();
        }
        final var tempPackFile = tempPath.resolve("pack-merged.zip");
        // The old zip is deleted first so that a failed merge cannot leave an older archive to be
        // mistaken for a new one.
        if (tempPackFile.toFile().exists()) {
            tempPackFile.toFile().delete();
        }
        try (
                final OutputStream fos = Files.newOutputStream(tempPackFile);
                final ZipOutputStream zos = new ZipOutputStream(fos);
        ) {
            // generate required pack.mcmeta
            final JsonObject rootObj = constructMetaJson();
            final byte[] metaContent = GSON.toJson(rootObj).getBytes(StandardCharsets.UTF_8);
            final ZipEntry metaEntry = new ZipEntry("pack.mcmeta");
            zos.putNextEntry(metaEntry);
            zos.write(metaContent);
            zos.closeEntry();

            // Packs are opened in selection order. listResources gives one resource per id, taken
            // from the pack with the highest priority, so each path is written to the zip only
            // once.
            final List<PackResources> packs = this.repository.getSelectedPacks().stream().map(Pack::open).toList();
            try (final var manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs)) {
                for (final String dir : worldConfig.appliedDirectories) {
                    manager.listResources(
                        dir,
                        _id -> true
                    ).forEach((id, content) -> {
                        // For example, the id minecraft:textures/block/stone.png becomes the entry
                        // assets/minecraft/textures/block/stone.png.
                        final String path = "assets/" + id.getNamespace() + "/" + id.getPath();
                        try (final var is = content.open()) {
                            final var entry = new ZipEntry(path);
                            zos.putNextEntry(entry);
                            is.transferTo(zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            // Wrapping is needed because forEach's lambda cannot throw the checked
                            // IOException.
                            throw new RuntimeException(e);
                        }
                    });
                }
                // sounds.json sits at a namespace's root, not inside a listed folder, so it is
                // looked up separately for every namespace the packs provide.
                for (final String namespace : manager.getNamespaces()) {
                    manager.getResource(Identifier.parse(namespace + ":sounds.json")).ifPresent((resource) -> {
                        final String path = "assets/" + namespace + "/sounds.json";

                        try (final var is = resource.open()) {
                            final var entry = new ZipEntry(path);
                            zos.putNextEntry(entry);
                            is.transferTo(zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            // Copy failures inside the lambdas arrive here wrapped in a RuntimeException.
            PakkoClient.LOGGER.error("Failed to merge resource packs", e);
            return null;
        }

        return tempPackFile.toFile();
    }

    /**
     * min_format and max_format share one array object, so both are written as [84, 0].
     */
    private static JsonObject constructMetaJson() {
        final var packObj = new JsonObject();
        packObj.addProperty("description", "Auto-generated by Pakko");
        final var formatArray = new JsonArray();
        formatArray.add(84);
        formatArray.add(0);
        packObj.add("min_format", formatArray);
        packObj.add("max_format", formatArray);
        final var rootObj = new JsonObject();
        rootObj.add("pack", packObj);
        return rootObj;
    }

    public void upload(@Nullable File file) {
        // The uploader posts progress into the queue while it runs; Finished is queued after it
        // returns or throws, so it is always the last event. A failed merge (null) is a failure.
        FileUploader.UploadResult result;
        try {
            result = file == null
                    ? new FileUploader.UploadResult.Failure("Failed to merge resource packs")
                    : this.uploader.upload(file, this.eventQueue);
        } catch (RuntimeException e) {
            result = new FileUploader.UploadResult.Failure("Failed to upload file: " + e);
        }
        this.eventQueue.add(new FileUploader.TransferEvent.Finished(result));
    }

    /**
     * Returns every event queued since the last call, in arrival order.
     */
    public List<FileUploader.TransferEvent> pollEvents() {
        this.events.clear();
        this.eventQueue.drainTo(this.events);
        return Collections.unmodifiableList(this.events);
    }

    /**
     * Checks the queue rather than the drained buffer, so the result covers only events that have
     * not yet been polled.
     */
    public boolean hasEvents() {
        return !this.eventQueue.isEmpty();
    }
}
