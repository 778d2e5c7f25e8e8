/*
 * Lists the kinds of row a page list can hold, each with a fixed integer that getValue and fromInt
 * convert between.
 */
package com.bratebex.listen.model;

// Int values must be unique and never change
public enum PageItemType {
	IMAGE(0),
	DESCRIPTION(1),
	SEASONS_TAB(2),
	SPONSOR_BANNER(3),
	AUDIBLE(4),
	DIVIDER(5),
	VIEW_ALL_BUTTON(6),
	LARGE_DIVIDER(7),
	VERY_LARGE_DIVIDER(8),
	LOADING_RELATED(9),
	SIGN_IN_BUTTON(10),
	PROMO_TOP(11),
	LISTEN_LIVE(12),
	STATION(13),
	TITLE(14),
	PROMO_GENERIC(15),
	PROMO_AUDIO(16),
	MESSAGE_STATION(17),
	PLAYLIST(18),
	AD(19),
	AD_NO_BLOCKS(20),
	SHOW_HIGHLIGHTED(21),
	SHOW_HIGHLIGHTED_LIST(22),
	SHOW_HIGHLIGHTED_DIVIDER(23),
	PLAY_BUTTON(24),
	ON_DEMAND(25),
	SHOW(26),
	PROMO_TOP_LIST(27),
	SHOWS(28),
	TITLE_NO_PADDING(29),
	PODCAST(30),
	PODCAST_HIGHLIGHTED(31),
    PODCAST_HIGHLIGHTED_LIST(32),
	LOAD_MORE_BUTTON(33),
    CONTINUE_LISTENING(34),
	SUBSCRIPTION_FILTER(35),
	SORT(36),
	TRACK(37),
	TITLE_LARGE(38);

	// Enum methods
	private final int value;

	PageItemType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Scans all constants for a matching value, so the match uses the assigned number, not the
	 * declaration order. A value that no constant has, such as 39 or -1, returns null, and callers
	 * must handle that.
	 */
	public static PageItemType fromInt(int value) {
		for (PageItemType item : PageItemType.values()) {
			if (item.getValue() == value) {
				return item;
			}
		}

		return null;
	}
}
