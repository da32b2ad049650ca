package com.mellatra.plugin.domain;

/**
 * A comment on a news item as the news API sends it (field names are the JSON keys);
 * created is in Unix seconds, state is the expanded/collapsed state of its text row.
 */
public class Comment {
	private Long id;
	private Long itemId;
	private Long userid;
	private String userName;
	private String subject;
	private String title;
	private String body;
	private String detailUrl;
	private Long created;
	private int good;
	private int bad;
	private int state;

	public Long getId() {
		return id;
	}

	public Long getItemId() {
		return itemId;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSubject() {
		return subject;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public Long getCreated() {
		return created;
	}

	public int getGood() {
		return good;
	}

	public void setGood(int good) {
		this.good = good;
	}

	public int getBad() {
		return bad;
	}

	public void setBad(int bad) {
		this.bad = bad;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
