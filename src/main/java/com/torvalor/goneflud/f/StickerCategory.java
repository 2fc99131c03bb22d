package com.torvalor.goneflud.f;

/**
 * A sticker category: its title and the drawable shown beside it.
 */
public class StickerCategory {
    private final String name;
    private final int iconResId;

    public StickerCategory(String name, int iconResId) {
        this.name = name;
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }
}
