/*
 * Plain mutable record of five public string fields.
 */
package com.zalsatix.odisha.mina;

public class MyPic {
	public String pic;
	public String thumbImg;
	public String gps;
	public String pDateTime;
	public String text;
}
