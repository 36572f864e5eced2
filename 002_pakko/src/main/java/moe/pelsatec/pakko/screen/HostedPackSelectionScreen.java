/*
 * Lets the player pick which resource packs a hosted world serves. It reuses the base pack
 * selection screen over the host's own repository and rebuilds its layout to add host controls.
 * The footer holds a toggle for whether the packs are required to join, a cycle button that
 * chooses the upload service, and a Done button. Both controls write straight into the shared host
 * object, and the base screen's commit callback calls host.update() once the selection is applied.
 * Closing returns to the screen that opened this one.
 */
package moe.pelsatec.pakko.screen;

import java.nio.file.Path;
import java.util.List;

import moe.pelsatec.pakko.config.WorldConfig;
import moe.pelsatec.pakko.pack.PackHostInstance;
import moe.pelsatec.pakko.util.VersionUtil;
import moe.pelsatec.pakko.util.WidgetUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class HostedPackSelectionScreen extends PackSelectionScreen {
    private static final Minecraft MC = Minecraft.getInstance();
    private final PackHostInstance host;
    private final Screen parent;

    public HostedPackSelectionScreen(PackHostInstance host, Screen parent) {
        // The value passed to the callback is ignored, so the host is told only that the selection
        // changed.
        super(host.getRepository(),
            updated -> host.update(),
            MC.getResourcePackDirectory(),
            Component.translatable("pakko.screen.selectPacks"));
        this.host = host;
        this.parent = parent;
    }

    /**
     * Overridden with an empty body, so dropping files onto this screen does nothing.
     */
    @Override
    public void onFilesDrop(List<Path> files) {}

    @Override
    protected void init() {
        this.layout.setHeaderHeight(49);
        LinearLayout linearLayout = this.layout.addToHeader(LinearLayout.vertical().spacing(4));
        linearLayout.defaultCellSetting().alignHorizontallyCenter();
        linearLayout.addChild(new StringWidget(this.getTitle(), this.font));
        // Stored in the inherited field so the base screen's filtering reads this box, and the
        // responder reruns the filter on every edit.
        this.search = linearLayout.addChild(new EditBox(this.font, 0, 0, 200, 15, Component.empty()));
        this.search.setHint(SEARCH);
        this.search.setResponder(this::updateFilteredEntries);
        this.availablePackList = this.layout
            .addToContents(
                new TransferableSelectionList(this.minecraft, this, 200, this.height - 66, AVAILABLE_TITLE)
            );
        this.selectedPackList = this.layout
            .addToContents(new TransferableSelectionList(this.minecraft, this, 200, this.height - 66, SELECTED_TITLE));
        int bottomButtonWidth = 120;
        LinearLayout bottomLinearLayout = this.layout.addToFooter(LinearLayout.horizontal().spacing(8));
        bottomLinearLayout.addChild(
            Button.builder(
                Component.translatable("pakko.button.packsRequiredToJoin", WidgetUtil.wrapBoolean(host.isRequired())),
                b -> {
                    // The label is rebuilt from isRequired() after toggling, so it shows the
                    // host's actual state.
                    this.host.toggleRequired();
                    b.setMessage(Component.translatable(
                        "pakko.button.packsRequiredToJoin",
                        WidgetUtil.wrapBoolean(this.host.isRequired()))
                    );
                }
            ).size(bottomButtonWidth, 20).build()
        );
        var serviceButton =
            CycleButton
                .builder(HostedPackSelectionScreen::wrapService, host::getService)
                .withValues(WorldConfig.Service.LITTERBOX, WorldConfig.Service.TMP_FILES, WorldConfig.Service.MCPACKS)
                .create(
                    Component.translatable("pakko.button.services", wrapService(this.host.getService())),
                    (b, v) -> {
                        host.setService(v);
                        b.setMessage(Component.translatable("pakko.button.services", wrapService(v)));
                        b.setTooltip(Tooltip.create(v.description()));
                    }
                );
        // The change callback runs only when the value cycles, so the initial label and the
        // tooltip for the current service are set here.
        serviceButton.setSize(bottomButtonWidth, 20);
        serviceButton.setMessage(Component.translatable("pakko.button.services", wrapService(host.getService())));
        serviceButton.setTooltip(Tooltip.create(host.getService().description()));
        bottomLinearLayout.addChild(serviceButton);
        this.doneButton = bottomLinearLayout.addChild(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
            .size(bottomButtonWidth, 20).build());
        this.doneButton.active = true;
        // Widgets are registered only after the whole layout is built and then positioned.
        // reload() runs last and fills both lists from the repository, so the entries land in
        // lists that already exist.
        this.layout.visitWidgets(this::addRenderableWidget);
        this.repositionElements();
        this.reload();
    }

    @Override
    public void onClose() {
        super.onClose();
        // The base close handling runs first, then the parent screen is shown.
        VersionUtil.setScreen(this.minecraft, this.parent);
    }

    private static Component wrapService(WorldConfig.Service value) {
        // This switch expression has no default, so it compiles only while these three cases cover
        // every Service constant, and each case maps to its own translation key.
        return switch (value) {
            case LITTERBOX -> Component.translatable("pakko.button.services.litterbox");
            case TMP_FILES -> Component.translatable("pakko.button.services.tmp_files");
            case MCPACKS -> Component.translatable("pakko.button.services.mcpacks_dev");
        };
    }

}
