/*
 * Plain holder of four public string fields for a username, password, imei and account.
 */
package com.zalsatix.odisha.mina;

public class BizCredentials {
	public String username;
	public String password;
	public String imei;
	public String account;
}
