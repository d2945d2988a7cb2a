package app.capability;

/** Player information delivered to PlayerListener.onPlayerInfo; its receivers read no member of it yet. */
public final class PlayerInfo {
}
