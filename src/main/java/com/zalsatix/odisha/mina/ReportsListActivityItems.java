/*
 * Holds one report row's values; the constructor takes the status first, then form name, date,
 * identifier and file name.
 */
package com.zalsatix.odisha.mina;

public class ReportsListActivityItems {

	public String form;
	public String status;
	public String filename;
	public String fdate;
	public String identifier;
	
	public ReportsListActivityItems(String mstatus, String mformname, String mdate, String midentifier, String mfilename){
		status=mstatus;
		form=mformname;
		fdate=mdate;
		identifier=midentifier;
		filename=mfilename;
	}
	
	
}
