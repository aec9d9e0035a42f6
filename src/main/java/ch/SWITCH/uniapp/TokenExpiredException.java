/*
 * Checked exception that callers catch around getAccessToken.
 */
package ch.SWITCH.uniapp;

public class TokenExpiredException extends Exception {
	private static final long serialVersionUID = 7873540351608602888L;
}
