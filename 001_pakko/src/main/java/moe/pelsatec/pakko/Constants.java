/*
 * Shared constants for the mod: its id, a logger named by that id, and a folder sprite identifier
 * under that id.
 */
package moe.pelsatec.pakko;

import moe.pelsatec.pakko.util.VersionUtil;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    public static final String MOD_ID = "pakko";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final Identifier PAKKO_FOLDER_SPRITE = VersionUtil.identifier(MOD_ID, "pakko_folder");
}
