/*
 * Plain pair of a pbname string and a phone string.
 */
package com.oblato.zozo.message;

public class TPBModel {
	public String pbname;
	public String phone;
}
