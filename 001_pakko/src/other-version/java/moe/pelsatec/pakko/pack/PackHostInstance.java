/*
 * Holds one world's pack hosting state: a pack repository built from the client's selected packs,
 * the world config, the current uploader and a changed flag. Setters mark changed only when a
 * value really differs, and update copies the required flag and the selected pack IDs into the
 * config and saves it. When the world is published, mergePacks writes the selected packs'
 * resources into one zip, and upload sends it through the uploader. Upload progress goes into a
 * blocking queue, so the upload thread and the thread calling pollEvents can exchange events.
 */
package moe.pelsatec.pakko.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
    /**
     * Pretty printing only shapes the pack.mcmeta text written into the zip.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configPath;
    private final PackRepository repository;
    private final WorldConfig worldConfig;

    @NotNull
    private FileUploader uploader;
    /**
     * Kept apart from the config until update copies it in, unlike the enabled flag, which
     * setEnabled writes straight into worldConfig.
     */
    private boolean required;
    /**
     * Set by the setters and by update, and cleared only by consumeChanged.
     */
    private boolean changed;

    /**
     * Written by the uploader and by upload, possibly on a worker thread; the blocking queue lets
     * another thread drain it.
     */
    private final BlockingQueue<FileUploader.TransferEvent> eventQueue;
    /**
     * Reused buffer behind every pollEvents result, so each poll also changes the view returned by
     * the previous poll.
     */
    private final List<FileUploader.TransferEvent> events;

    public PackHostInstance(@NotNull FileUploader uploader, Path configPath, WorldConfig config) {
        this.uploader = uploader;
        this.configPath = configPath;
        this.required = config.packsRequiredToJoin;

        PackRepository parentRepository = Minecraft.getInstance().getResourcePackRepository();
        // The source starts from the packs the client currently has selected, not from every
        // installed pack.
        this.repository = new PackRepository(new SimpleRepositorySource(parentRepository.getSelectedPacks()));
        ((PakkoPackRepository) repository).pakko$filterAvailable(pack -> pack.getPackSource() != PackSource.BUILT_IN && pack.getPackSource() != ModResourcePackCreator.RESOURCE_PACK_SOURCE);
        repository.reload();
        // Applies the saved pack IDs once the reload has filled the available packs they are
        // looked up in.
        repository.setSelected(config.enabledPacks);

        this.worldConfig = config;
        this.eventQueue = new LinkedBlockingQueue<>();
        this.events = new ArrayList<>();
        this.changed = false;
    }

    public boolean isEnabled() {
        return this.worldConfig.enabled;
    }

    public void setEnabled(boolean enabled) {
        // Only a real change sets changed; the new value lives in the config in memory and reaches
        // disk when update saves.
        if (this.worldConfig.enabled != enabled) {
            this.changed = true;
        }

        this.worldConfig.enabled = enabled;
    }

    public void toggleEnabled() {
        setEnabled(!this.worldConfig.enabled);
    }

    public void setUploader(@NotNull FileUploader uploader) {
        this.uploader = uploader;
    }

    public void setRequired(boolean required) {
        if (this.required != required) {
            this.changed = true;
        }

        this.required = required;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void toggleRequired() {
        setRequired(!this.required);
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
        return worldConfig.hostingService;
    }

    public void setService(WorldConfig.Service service) {
        if (worldConfig.hostingService != service) {
            this.changed = true;
        }

        worldConfig.hostingService = service;

        // An unknown service leaves the current uploader in place instead of failing.
        switch (worldConfig.hostingService) {
            case MCPACKS -> uploader = FileUploaders.MCPACKS;
            case LITTERBOX -> uploader = FileUploaders.LITTERBOX;
            case TMP_FILES -> uploader = FileUploaders.TMP_FILES;
            default -> {}
        }
    }

    public boolean hasPacks() {
        return !this.repository.getSelectedPacks().isEmpty();
    }

    public int getPackCount() {
        return this.repository.getSelectedPacks().size();
    }

    public void update() {
        this.worldConfig.packsRequiredToJoin = this.required;
        // Copied first because the live list is cleared next.
        List<String> oldEnabledPacks = new ArrayList<>(this.worldConfig.enabledPacks);
        this.worldConfig.enabledPacks.clear();
        this.worldConfig.enabledPacks.addAll(repository.getSelectedIds());

        // List.equals depends on order, so the same IDs in a new order also count as a change; the
        // config is saved whether or not anything changed.
        if (!oldEnabledPacks.equals(this.worldConfig.enabledPacks)) {
            this.changed = true;
        }

        this.worldConfig.save(this.configPath);
    }

    /**
     * Always writes to the same config/pakko/temp/pack-merged.zip and deletes the previous one
     * first. Returns null when the merge fails, including copy failures inside the lambdas, which
     * are rethrown unchecked to the outer catch.
     */
    @Nullable
    public File mergePacks() {
        Path tempPath = FabricLoader.getInstance().getConfigDir().resolve("pakko/temp");
        if (!tempPath.toFile().exists()) {
            tempPath.toFile().mkdirs();
        }

        Path tempPackFile = tempPath.resolve("pack-merged.zip");
        if (tempPackFile.toFile().exists()) {
            tempPackFile.toFile().delete();
        }

        try (OutputStream fos = Files.newOutputStream(tempPackFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            JsonObject rootObj = constructMetaJson();

            byte[] metaContent = GSON.toJson(rootObj).getBytes(StandardCharsets.UTF_8);
            ZipEntry metaEntry = new ZipEntry("pack.mcmeta");
            zos.putNextEntry(metaEntry);
            zos.write(metaContent);
            zos.closeEntry();

            // One PackResources per selected pack, in selection order; the manager resolves each
            // id to a single pack, and closing the manager at the end of the try also closes them.
            List<PackResources> packs = this.repository.getSelectedPacks().stream().map(Pack::open).toList();
            try (MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs)) {
                // Every resource under each configured directory is copied to
                // assets/namespace/path, so minecraft:textures/block/stone.png becomes
                // assets/minecraft/textures/block/stone.png. If two configured directories
                // overlap, the same entry is written twice, ZipOutputStream throws, and the merge
                // returns null.
                for (String dir : worldConfig.appliedDirectories) {
                    manager.listResources(dir, _id -> true).forEach((id, content) -> {
                        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
                        try (InputStream is = content.open()) {
                            ZipEntry entry = new ZipEntry(path);
                            zos.putNextEntry(entry);
                            is.transferTo(zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            // forEach's lambda cannot throw IOException, so it is wrapped and
                            // caught by the outer catch.
                            throw new RuntimeException(e);
                        }
                    });
                }

                // sounds.json sits at a namespace root, outside the listed directories, so it is
                // copied separately, once per namespace that has one.
                for (String namespace : manager.getNamespaces()) {
                    manager.getResource(Identifier.parse(namespace + ":sounds.json")).ifPresent(resource -> {
                        String path = "assets/" + namespace + "/sounds.json";
                        try (InputStream is = resource.open()) {
                            ZipEntry entry = new ZipEntry(path);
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
            PakkoClient.LOGGER.error("Failed to merge resource packs", e);
            return null;
        }

        return tempPackFile.toFile();
    }

    private static JsonObject constructMetaJson() {
        JsonObject packObj = new JsonObject();
        packObj.addProperty("description", "Auto-generated by Pakko");

        JsonArray formatArray = new JsonArray();
        formatArray.add(88);
        formatArray.add(0);
        packObj.add("min_format", formatArray);
        // Both keys share one array, so the generated pack declares a single exact format.
        packObj.add("max_format", formatArray);

        JsonObject rootObj = new JsonObject();
        rootObj.add("pack", packObj);
        return rootObj;
    }

    /**
     * Blocks until the uploader returns or throws. Finished is queued after the uploader's own
     * events, so it is the last event from this call. A failed merge (null) is a failure.
     */
    public void upload(@Nullable File file) {
        FileUploader.UploadResult result;
        try {
            result = file == null
                    ? new FileUploader.UploadResult.Failure("Failed to merge resource packs")
                    : this.uploader.upload(file, this.eventQueue);
        } catch (RuntimeException e) {
            // The message carries the exception's toString, so its class and message reach
            // whichever screen reads the Finished event.
            result = new FileUploader.UploadResult.Failure("Failed to upload file: " + e);
        }
        this.eventQueue.add(new FileUploader.TransferEvent.Finished(result));
    }

    /**
     * drainTo moves every event queued at that moment, oldest first, and leaves events queued
     * during the drain for the next poll.
     */
    public List<FileUploader.TransferEvent> pollEvents() {
        this.events.clear();
        this.eventQueue.drainTo(this.events);
        return Collections.unmodifiableList(this.events);
    }

    public boolean hasEvents() {
        // Checks the queue itself, not the last drained buffer, so it turns false once everything
        // has been polled.
        return !this.eventQueue.isEmpty();
    }
}
