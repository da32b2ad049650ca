package com.mellatra.core.service;

/** Keeps text (a list's first page) by hash across starts. */
public interface CacheService {

	/** The stored text, or null. */
	String getData(String hash);

	void insert(String hash, String data);
}
