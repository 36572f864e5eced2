// Stand-in for Minecraft's FolderRepositorySource: each folder or zip with a pack.mcmeta in the
// resource pack folder is the pack file/<name>.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.network.chat.Component;

public class FolderRepositorySource implements RepositorySource {
    private final Path folder;

    public FolderRepositorySource(Path folder) {
        this.folder = folder;
    }

    @Override
    public void loadPacks(Consumer<Pack> result) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> entries = Files.list(folder)) {
            entries.sorted().filter(FolderRepositorySource::isPack).forEach(path -> {
                final String name = path.getFileName().toString();
                result.accept(new Pack("file/" + name, Component.literal(name), PackSource.DEFAULT, path));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isPack(Path path) {
        if (Files.isDirectory(path)) {
            // Only checks that pack.mcmeta exists, while Minecraft also reads it and leaves out
            // packs whose metadata cannot be read.
            return Files.isRegularFile(path.resolve("pack.mcmeta"));
        }
        try (ZipFile zip = new ZipFile(path.toFile())) {
            return zip.getEntry("pack.mcmeta") != null;
        } catch (IOException e) {
            return false;
        }
    }
}
