/*
 * Holds a JSend-style reply: a status string compared against the three constants, plus an
 * optional message, data and numeric code. It is filled either by Gson from a response or by hand.
 * Setters return this so calls can chain, and an absent code stays 0.
 */
package ch.SWITCH.uniapp;

/**
 * A wrapper class for JSend objects.
 * A success status is indicated by status=success
 */
public class JSend {
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String FAIL = "fail";

	private String message;
	private Object data;
	private int code;
	private String status;

	public String getMessage() {
		return message;
	}

	public JSend setMessage(String message) {
		this.message = message;
		return this;
	}

	public Object getData() {
		return data;
	}

	public JSend setData(Object data) {
		this.data = data;
		return this;
	}

	public int getCode() {
		return code;
	}

	public JSend setCode(int code) {
		this.code = code;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public JSend setStatus(String status) {
		this.status = status;
		return this;
	}
}
