/*
 * Parses a JSON blocks payload delivered by the framework feed and exposes filtered views of it.
 * parseData replaces the stored blocks and notifies observers with either the parsed BlocksItem or
 * the JsonSyntaxException, so observers must check the argument's type. The getters read whatever
 * was last parsed and filter by status, and the two list getters also filter by the user's premium
 * state read at call time.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BlocksFeed extends Feed
{
    private BlocksItem blocks;

    private Gson gson = new Gson();

    @Override
    public void parseData(final InputStream instream)
    {
        Log.d("BLO parseData()");

        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            // Gson can produce null here, for example on an empty stream; every reader of blocks
            // below tolerates that.
            blocks = gson.fromJson(reader, BlocksItem.class);
        }
        catch (JsonSyntaxException jsonSyntaxException)
        {
            Log.d("BLO JsonSyntaxException: " + jsonSyntaxException.getMessage());
            // setChanged must precede notifyObservers, or java.util.Observable sends nothing.
            setChanged();
            notifyObservers(jsonSyntaxException);
            // Returning here leaves any previously parsed blocks in place, since the assignment
            // never happened.
            return;
        }

        Log.d("BLO Loaded [" + (blocks != null && blocks.data != null ? blocks.data.size() : 0));

        setChanged();
        notifyObservers(blocks);
    }

    public ArrayList<BlockItem> getHighlightedBlocks() {
        ArrayList<BlockItem> highlightedBlocks = new ArrayList<>();

        boolean isUserPremium = ListenMainApplication.getInstance().isUserPremium();
        if (blocks != null && blocks.data != null) {
            for (BlockItem blockItem : blocks.data) {
                // Each block's status must be non-null. Premium users get blocks passing
                // isPremiumBlock, others those passing isNonPremiumBlock; a block targeted
                // "all_users" reaches both.
                if (blockItem.status.equals("highlighted")) {
                    if(isUserPremium) {
                        if (blockItem.isPremiumBlock()) {
                            highlightedBlocks.add(blockItem);
                        }
                    } else {
                        if (blockItem.isNonPremiumBlock()) {
                            highlightedBlocks.add(blockItem);
                        }
                    }
                }
            }
        }

        return highlightedBlocks;
    }

    public ArrayList<BlockItem> getBlocks()
    {
        ArrayList<BlockItem> blocksList = new ArrayList<>();

        boolean isUserPremium = ListenMainApplication.getInstance().isUserPremium();

        if (blocks != null && blocks.data != null) {
            for (BlockItem blockItem : blocks.data) {
                // Same premium filter as getHighlightedBlocks, applied to "active" blocks.
                if (blockItem.status.equals("active")) {
                    if(isUserPremium) {
                        if (blockItem.isPremiumBlock()) {
                            blocksList.add(blockItem);
                        }
                    } else {
                        if (blockItem.isNonPremiumBlock()) {
                            blocksList.add(blockItem);
                        }
                    }
                }
            }
        }

        return blocksList;
    }

    /**
     * Ignores targeting, so this can return true while getHighlightedBlocks returns an empty list
     * for the current user.
     */
    public boolean hasHighlightedBlocks()
    {
        if (blocks != null && blocks.data != null) {
            for (BlockItem blockItem : blocks.data) {
                if (blockItem.status.equals("highlighted")) { return true; }
            }
        }

        return false;
    }

    public static class BlocksItem
    {
        public ArrayList<BlockItem> data;
    }

}
