/*
 * A plain record of one wallpaper. Being Serializable, a list of them can travel in an Intent
 * bundle, and DBHelper stores each field in a column of the same name.
 */
package com.dradavia.wallpaper.models;

import java.io.Serializable;

public class Wallpaper implements Serializable {
    public String image_id;
    /** The file's path on the media host, like upload/NAME.mp4. */
    public String image_upload;
    /** Comma-separated tags. */
    public String tags;
    /** Like "3.4 MB" or "850 KB". */
    public String size;
    public int views;
    public String category_name;
    public String mime;
}
