// Stand-in for Minecraft's LevelChunk; the level itself holds the block states here.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
