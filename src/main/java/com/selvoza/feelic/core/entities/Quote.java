/*
 * Holds a quote's id, author, text, like and share counters, and like state. QuoteView reads the
 * content and author through the getters to fill its card.
 */
package com.selvoza.feelic.core.entities;

import java.io.Serializable;
import java.util.List;

public class Quote implements Serializable{
	public String quoteId;
	public String quoteAuthor;
	public String content;
	
	
	public List<String> likes;
	public List<String> posts;
	public int likeCount;
	public boolean isLiked;
	public int shareCount;
	
	public int getLikeCount(){
		return this.likeCount;
	}
	
	public String getQuoteId(){
		return this.quoteId;
	}
	
	public int getShareCount(){
		return this.shareCount;
	}
	public String getContent(){
		return this.content;
	}
	public String getQuoteAuthor(){
		return this.quoteAuthor;
	}
	/**
	 * Leaves every field at its default, so the strings and lists are null until they are
	 * assigned.
	 */
	public Quote(){
		
	}
	
	/**
	 * Only the ids, text, counters and like flag are set; the likes and posts lists stay null.
	 */
	public Quote(String quoteId, String quoteAuthor, String content, int shareCount, int likeCount, boolean isLiked){
		this.quoteId = quoteId;
		this.quoteAuthor = quoteAuthor;
		this.content = content;
		this.shareCount = shareCount;
		this.likeCount = likeCount;
		this.isLiked = isLiked;
	}
	
	
}
