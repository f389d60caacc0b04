/*
 * Plain holder for three public strings: a video, its thumbnail and a date-time.
 */
package com.zalsatix.odisha.mina;

public class MyVid {
	
	public String vid;
	public String thumbVid;
	public String pDateTime;

}
