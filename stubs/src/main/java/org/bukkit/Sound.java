// Stand-in for the Paper API (stubs/): only what AldaVex calls.
package org.bukkit;

public enum Sound { ENTITY_SLIME_JUMP, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING }
