package com.bratebex.listen.controller.fragment;

import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;

import java.util.ArrayList;
import java.util.Observable;

/**
 * My List tab of the episodes the user has bookmarked. The list and its rows work as in the
 * continue-listening tab; the episodes come from BookmarkManager, which deletes and restores them.
 */
public class BookmarksFragment extends ContinueListeningFragment {

    @Override
    protected Observable getManager() {
        return BookmarkManager.getInstance();
    }

    @Override
    protected ArrayList<AudibleOnDemandItem> getAudibles() {
        return BookmarkManager.getInstance().getBookmarkAudibles();
    }

    @Override
    protected boolean isBookmarks() {
        return true;
    }

    @Override
    protected String getEmptyInfo() {
        return app.getLanguageString("my_list_bookmarks_empty_info1") + "\n" + app.getLanguageString("my_list_bookmarks_empty_info2");
    }
}
