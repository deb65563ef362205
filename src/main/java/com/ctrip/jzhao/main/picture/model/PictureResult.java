package com.ctrip.jzhao.main.picture.model;

import java.util.List;

/**
 * Body of the news API's channel list: its status and the items asked for.
 */
public class PictureResult {
    public String status;
    public List<Item> result;

    public static class Item {
        public String docid;
        public String title;
        public String image;
        public String url;
    }
}
