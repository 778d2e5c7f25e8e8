/*
 * Describes one row of a page list. type says what kind of row it is, and each constructor sets
 * type plus the payload that kind needs, leaving the other fields null or at their defaults. The
 * page managers build lists of these rows, and MoreStationsPageManager relies on equals to avoid
 * adding the same station row twice.
 */
package com.bratebex.listen.model;

import java.util.ArrayList;
import java.util.Objects;

public class PageItem {
	// Constants ///////////////////////////////////////////////////////////////////////////////////
	public final static int COLUMN_LEFT = 0;
	public final static int COLUMN_RIGHT = 1;
	public final static int COLUMN_FULL_WIDTH = 2;
	// Members /////////////////////////////////////////////////////////////////////////////////////
	public PageItemType type;
	public String title;
	public ShowItem show;
	public AudibleItem audible;
	public ArrayList<Integer> seasonNumbers;
	public String buttonTitle;
	public StationListItem station;
	public BlockItem block;
	public int column = COLUMN_FULL_WIDTH;
    public ArrayList<PageItem> highlightedItems = null;
	public AudibleOnDemandItem onDemand;
	public TracklistItem track;
	/**
	 * Set only by the subscriptions constructor; otherwise it stays 0.
	 */
	public int noOfSubsciptions = 0;
	/**
	 * Set only by the title-and-colour constructor; otherwise it stays 0.
	 */
	public int color = 0;

	// Constructor /////////////////////////////////////////////////////////////////////////////////
	public PageItem(PageItemType type) { this.type = type; }

    public PageItem(final PageItemType type, final int numberOfSubscriptions) {
		this.type = type;
		this.noOfSubsciptions = numberOfSubscriptions;
	}

	public PageItem(final PageItemType type, final AudibleItem audible) {
		this.type = type;
		this.audible = audible;
	}

	public PageItem(final PageItemType type, final AudibleOnDemandItem onDemand) {
		this.type = type;
		this.onDemand = onDemand;
	}

	public PageItem(final PageItemType type, final BlockItem block) {
		this.type = type;
		this.block = block;
	}

	public PageItem(final PageItemType type, final ShowItem show) {
		this.type = type;
		this.show = show;
	}

	public PageItem(final PageItemType type, final ShowItem show, final int column) {
		this.type = type;
		this.show = show;
		this.column = column;
	}

	public PageItem(final PageItemType type, final StationListItem station) {
		this.type = type;
		this.station = station;
	}

	public PageItem(final PageItemType type, final TracklistItem track) {
		this.type = type;
		this.track = track;
	}

	public PageItem(final PageItemType type, final String title, final String buttonTitle) {
		this.type = type;
		this.title = title;
		this.buttonTitle = buttonTitle;
	}

	public PageItem(final PageItemType type, final String title, final int color) {
		this.type = type;
		this.title = title;
		this.color = color;
	}

	public PageItem(final PageItemType type, final String title) {
		this.type = type;
		this.title = title;
	}

	public PageItem(final PageItemType type, final ArrayList<Integer> seasonNumbers) {
		this.type = type;
		this.seasonNumbers = seasonNumbers;
	}

	public PageItem(final PageItemType type, final ArrayList<PageItem> highlightedItems, final boolean isList) {
        this.type = type;
        this.highlightedItems = highlightedItems;
    }

	// Methods /////////////////////////////////////////////////////////////////////////////////////
    public String toString() {
        return "PageItemType{" + "type=" + type.name() + '}';
    }

	/**
	 * Two rows are equal when their type, column, subscription count and every payload match, with
	 * Objects.equals treating two nulls as equal. Each payload is compared with its own type's
	 * equals. color is not compared, so rows that differ only in colour count as equal.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PageItem item = (PageItem) o;
		return column == item.column &&
				type == item.type &&
				Objects.equals(title, item.title) &&
				Objects.equals(show, item.show) &&
				Objects.equals(audible, item.audible) &&
				Objects.equals(seasonNumbers, item.seasonNumbers) &&
				Objects.equals(buttonTitle, item.buttonTitle) &&
				Objects.equals(station, item.station) &&
				Objects.equals(block, item.block) &&
				Objects.equals(highlightedItems, item.highlightedItems) &&
				Objects.equals(onDemand, item.onDemand) &&
				Objects.equals(track, item.track) &&
				noOfSubsciptions == item.noOfSubsciptions;
	}

    /**
     * Combines a subset of the fields that equals compares, leaving out track and
     * noOfSubsciptions. Equal rows therefore still hash alike, while rows that differ only in
     * those two fields share a hash.
     */
    public int hashCode() {
        return Objects.hash(type, title, show, audible, seasonNumbers, buttonTitle, station, block, column, highlightedItems, onDemand);
    }
}
