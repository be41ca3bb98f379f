package com.cynerel.alipay;

/**
 * What an order buys: its subject, description, price and the server's order id.
 */
public class Product {

	public final String subject;
	public final String body;
	/**
	 * The price stays text and is passed on exactly as the caller gave it.
	 */
	public final String price;
	public final String orderId;

	public Product(String subject, String body, String price, String orderId) {
		this.subject = subject;
		this.body = body;
		this.price = price;
		this.orderId = orderId;
	}
}
