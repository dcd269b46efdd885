/*
 * Holds the response code value, 1, that marks a successful response.
 */
package com.oblato.zozo;

public class ErrorCodeConst {

	public static final int ResponseSucceed = 1;

}
