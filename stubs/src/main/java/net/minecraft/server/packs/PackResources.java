// Stand-in for Minecraft's PackResources: the files of one pack, a folder or a zip (its file system
// root serves both); a pack without a location holds nothing.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class PackResources implements AutoCloseable {
    private final FileSystem zip;
    private final Path root;

    public PackResources(Path location) {
        try {
            this.zip = location != null && Files.isRegularFile(location) ? FileSystems.newFileSystem(location) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.root = zip != null ? zip.getPath("/") : location;
    }

    public Set<String> getNamespaces(PackType type) {
        final Set<String> namespaces = new TreeSet<>();
        final Path dir = typeDir(type);
        if (dir != null && Files.isDirectory(dir)) {
            try (Stream<Path> children = Files.list(dir)) {
                // Folder names that are not valid namespaces are kept here, while Minecraft's pack
                // resources skip them with a warning.
                children.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    /**
     * Every file under assets/<namespace>/<directory>/, named by its path below the namespace.
     */
    public void listResources(PackType type, String namespace, String directory, BiConsumer<Identifier, Resource> output) {
        final Path nsDir = typeDir(type).resolve(namespace);
        final Path dir = nsDir.resolve(directory);
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> output.accept(new Identifier(namespace, nsDir.relativize(file).toString().replace('\\', '/')), new Resource(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<Resource> getResource(PackType type, Identifier id) {
        final Path dir = typeDir(type);
        if (dir == null) {
            return Optional.empty();
        }
        final Path file = dir.resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? Optional.of(new Resource(file)) : Optional.empty();
    }

    private Path typeDir(PackType type) {
        return root == null ? null : root.resolve(type.getDirectory());
    }

    @Override
    public void close() {
        try {
            if (zip != null) {
                zip.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
