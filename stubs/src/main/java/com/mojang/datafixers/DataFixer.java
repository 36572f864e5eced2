// Stand-in for DataFixerUpper's DataFixer: only named by MinecraftServer's constructor.
package com.mojang.datafixers;

public interface DataFixer {
}
