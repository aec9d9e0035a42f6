/*
 * Integer status codes for the app; the private constructor prevents instantiation.
 */
package ch.SWITCH.uniapp;

public class StatusCode {
	private StatusCode() {}	
	
	public static final int OK = 0;
	public static final int ERROR_GENERIC = 1;
	public static final int ERROR_TOKEN_EXPIRED = 2;
	public static final int ERROR_TOKEN_NOT_FOUND = 3;
	public static final int ERROR_INVALID_GRANT = 9;
}
