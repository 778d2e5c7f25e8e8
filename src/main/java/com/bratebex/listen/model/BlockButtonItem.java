package com.bratebex.listen.model;

/**
 * One button of a promo block (BlockItem.ButtonsItem.data).
 */
public class BlockButtonItem {
    public String text;
    public String url;
}
