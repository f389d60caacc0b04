package com.zalsatix.odisha.mina;

public class MessageActivityItems {
	public int mid;
	public String msender;
	public String msubject;
	public String mdate;
	public String mdata;
	public int mread;

	public MessageActivityItems(int mmid, String msendr, String msub,
			String mdt, String data, int mrd) {
		super();
		this.mid = mmid;
		this.msender = msendr;
		this.msubject = msub;
		this.mdate = mdt;
		this.mdata = data;
		this.mread = mrd;

	}
}
