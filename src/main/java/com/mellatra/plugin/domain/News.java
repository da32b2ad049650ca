/*
 * Only the vote counts have setters, so after a vote the item's totals can change in place while
 * every other field stays as parsed.
 */
package com.mellatra.plugin.domain;

/**
 * A news item as the news API sends it (field names are the JSON keys).
 */
public class News {
	private Long id;
	private String title;
	private String description;
	private String picurl;
	private String detailUrl;
	/**
	 * Keys absent from the JSON leave int fields at 0 and Long fields null, as Gson keeps the
	 * defaults.
	 */
	private int comments;
	private int goodpost;
	private int badpost;
	private String lawyerName;
	private Long lawyerId;

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPicurl() {
		return picurl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public int getComments() {
		return comments;
	}

	public int getGoodpost() {
		return goodpost;
	}

	public void setGoodpost(int goodpost) {
		this.goodpost = goodpost;
	}

	public int getBadpost() {
		return badpost;
	}

	public void setBadpost(int badpost) {
		this.badpost = badpost;
	}

	public String getLawyerName() {
		return lawyerName;
	}

	public Long getLawyerId() {
		return lawyerId;
	}
}
