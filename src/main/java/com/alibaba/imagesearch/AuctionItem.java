/*
 * Holds one item's listing fields as public mutable strings, and is Serializable so instances can
 * be written with Java serialization.
 */
package com.alibaba.imagesearch;

import java.io.Serializable;

/**
 * 商品条目信息
 * 
 */
public class AuctionItem implements Serializable {
	public String title;
	public String url;
	public String price;
	public String thumbnail;
	public String itemId;
	public String location;

	@Override
	public String toString() {
		// Renders all six fields in quotes; a null field prints as the text null, e.g.
		// title='null'.
		return "AuctionItem{" +
				"title='" + title + '\'' +
				", url='" + url + '\'' +
				", price='" + price + '\'' +
				", thumbnail='" + thumbnail + '\'' +
				", itemId='" + itemId + '\'' +
				", location='" + location + '\'' +
				'}';
	}
}
