/*
 * Holds a quote with its author, string lists of likes and posts with their counts, and an isLiked
 * flag.
 */
package com.selvoza.feelic.core.services.classes;

import java.util.List;

public class QuoteResponse {

    public String content;
    public String author;
    public List<String> likes;
    public int likeCount;
    public int postCount;
    public List<String> posts;
    public boolean isLiked;
    public String _id;
}
