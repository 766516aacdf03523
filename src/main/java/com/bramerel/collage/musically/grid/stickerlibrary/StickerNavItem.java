/*
 * Holds one navigation entry: a title, an icon resource and a new-badge flag that stays false
 * until setNewBadge changes it.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

public class StickerNavItem {
	String title;
	int iconRes;
	boolean newBadge = false;

	public StickerNavItem(String title, int iconRes, int newBadge) {
		this.title = title;
		this.iconRes = iconRes;
	}

	public void setNewBadge(boolean newBadge) {
		this.newBadge = newBadge;
	}
}
