package com.bratebex.listen.model;

/**
 * One image of a promo block (BlockItem.ImagesItem.data). type is "feed" or "highlighted".
 */
public class BlockImageItem {
    public String type;
    public String url;
}
