/*
 * Value record for one stored message row: id, sender, subject, date, body and read flag, where 0
 * means unread.
 */
package com.zalsatix.odisha.mina;

public class MessageActivityItems {
	public int mid;
	public String msender;
	public String msubject;
	public String mdate;
	public String mdata;
	public int mread;

	public MessageActivityItems(int mid, String msender, String msubject,
			String mdate, String mdata, int mread) {
		super();
		this.mid = mid;
		this.msender = msender;
		this.msubject = msubject;
		this.mdate = mdate;
		this.mdata = mdata;
		this.mread = mread;

	}
}
