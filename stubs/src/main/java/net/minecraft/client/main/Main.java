// Stand-in for the game window: opens --gameDir's saves/<--quickPlaySingleplayer> in the integrated
// server, then reads one command a line from stdin and prints each with its result.
package net.minecraft.client.main;

import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        String gameDir = ".";
        // Without --quickPlaySingleplayer this opens a world folder named World at once;
        // Minecraft's own main opens the title screen instead.
        String world = "World";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = args[i + 1];
                case "--quickPlaySingleplayer" -> world = args[i + 1];
                default -> { }
            }
        }
        final var minecraft = new Minecraft(new File(gameDir));
        minecraft.openWorld(world);
        final var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            final String[] parts = line.split(" ", 2);
            final String arg = parts.length > 1 ? parts[1] : "";
            System.out.println(run(minecraft, parts[0], arg));
            if (parts[0].equals("quit")) {
                break;
            }
        }
        minecraft.stop();
    }

    private static String run(Minecraft minecraft, String command, String arg) throws IOException, InterruptedException {
        final Screen screen = minecraft.screen;
        switch (command) {
            case "lan" -> minecraft.setScreen(new ShareToLanScreen(screen));
            case "show" -> {
                return show(minecraft);
            }
            case "click", "type" -> {
                final AbstractWidget widget = find(screen, command.equals("type") ? arg.split(" ", 2)[0] : arg);
                if (widget == null) {
                    return "no such widget: " + arg;
                }
                if (widget instanceof EditBox box && command.equals("type")) {
                    final String[] target = arg.split(" ", 2);
                    box.setValue(target.length > 1 ? target[1] : "");
                } else {
                    widget.click();
                }
            }
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "wait" -> {
                // Frames run only here and in show, not continuously as in the game: up to 1200
                // frames 50 ms apart, about 60 seconds, stopping early once a frame changes or
                // closes the screen.
                for (int i = 0; i < 1200 && minecraft.screen == screen && screen != null; i++) {
                    screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0);
                    Thread.sleep(50);
                }
            }
            case "chat" -> {
                final var out = new StringBuilder();
                for (final Component message : minecraft.gui.getChat().getMessages()) {
                    final boolean red = message instanceof MutableComponent m && m.getStyle() == ChatFormatting.RED;
                    out.append(red ? "[red] " : "").append(message.getString()).append('\n');
                }
                return out.toString().strip();
            }
            case "join" -> {
                final var server = minecraft.getSingleplayerServer();
                if (!server.isPublished()) {
                    return "the world is not open to LAN";
                }
                final var pack = server.getServerResourcePack().orElse(null);
                if (pack == null) {
                    return "resource pack: none";
                }
                // A joining player downloads the pack and checks it against the hash it was sent.
                final byte[] bytes = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(pack.url())).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();
                @SuppressWarnings("deprecation")
                final String sha1 = Hashing.sha1().hashBytes(bytes).toString();
                return "resource pack: id " + pack.id() + " url " + pack.url() + " sha1 " + pack.hash() + " required "
                        + pack.isRequired() + "\ndownloaded " + bytes.length + " bytes, sha1 " + sha1
                        + (sha1.equals(pack.hash()) ? " (matches)" : " (differs)");
            }
            case "quit" -> {
                return "bye";
            }
            default -> {
                return "unknown command";
            }
        }
        return "screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getTitle().getString());
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        final List<AbstractWidget> widgets = new ArrayList<>();
        if (screen != null) {
            for (final AbstractWidget widget : screen.getRenderables()) {
                widgets.add(widget);
                if (widget instanceof TransferableSelectionList list) {
                    widgets.addAll(list.children());
                }
            }
        }
        return widgets;
    }

    private static AbstractWidget find(Screen screen, String target) {
        final List<AbstractWidget> widgets = widgets(screen);
        if (target.matches("\\d+")) {
            final int index = Integer.parseInt(target) - 1;
            return index >= 0 && index < widgets.size() ? widgets.get(index) : null;
        }
        return widgets.stream().filter(w -> w.getMessage().getString().startsWith(target)).findFirst().orElse(null);
    }

    private static String show(Minecraft minecraft) {
        final Screen screen = minecraft.screen;
        if (screen == null) {
            return "screen: none (" + minecraft.getTitle() + ")";
        }
        final var graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0);
        if (minecraft.screen != screen) {
            return "the frame left " + screen.getTitle().getString() + "\n" + show(minecraft);
        }
        final var out = new StringBuilder("screen: ").append(screen.getTitle().getString()).append('\n');
        graphics.texts.forEach(t -> out.append(String.format("  text \"%s\" at %d,%d%n", t.text().getString(), t.x(), t.y())));
        final List<AbstractWidget> widgets = widgets(screen);
        for (int i = 0; i < widgets.size(); i++) {
            final AbstractWidget w = widgets.get(i);
            final String value = w instanceof EditBox box ? " value \"" + box.getValue() + "\"" : "";
            final String tooltip = w.getTooltip() == null ? "" : " tooltip \"" + w.getTooltip().message().getString() + "\"";
            out.append(String.format("  %d %s \"%s\"%s at %d,%d %dx%d%s%s%n", i + 1, w.getClass().getSimpleName(),
                    w.getMessage().getString(), value, w.getX(), w.getY(), w.getWidth(), w.getHeight(),
                    w.active ? "" : " inactive", tooltip));
        }
        return out.toString().stripTrailing();
    }
}
