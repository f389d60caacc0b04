/*
 * Extracts a zip archive into a folder: the constructor stores the archive path and a destination
 * prefix, and unzip streams each entry to disk, creating folder entries through dirChecker. Any
 * entry whose canonical path leaves the destination is skipped.
 */
package com.zalsatix.odisha.mina;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipClass
{
	private String zipFile;
	private String location;

	/**
	 * fileLocation is joined to entry names by plain concatenation, so it must end with a
	 * separator, as reloadSetting's "extras/" path does.
	 */
	public ZipClass(String zipFileName, String fileLocation)
	{
	    zipFile = zipFileName;
	    location = fileLocation;
	}

	public void unzip() throws Exception
	{
	    try
	    {
	        FileInputStream fin = new FileInputStream(zipFile);
	        BufferedInputStream bin=new BufferedInputStream(fin);
	        ZipInputStream zin = new ZipInputStream(bin);
	        ZipEntry ze = null;
	        while ((ze = zin.getNextEntry()) != null) 
	        {
	            if(ze.isDirectory())
	            {
	                dirChecker(ze.getName());
	            }
	            else
	            {
	                // For example, with location "/d/extras/" an entry "../a.js" resolves to
	                // "/d/a.js", which lacks the "/d/extras/" prefix and is skipped.
	                File outFile = new File(location + ze.getName());
	                // Skip entries that would be written outside the target folder
	                if(!outFile.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator))
	                {
	                    continue;
	                }
	                // Parents are made here because an archive may list a file without a preceding
	                // directory entry.
	                outFile.getParentFile().mkdirs();
	                FileOutputStream fout = new FileOutputStream(outFile);
	                BufferedOutputStream out=new BufferedOutputStream(fout);
	                byte[] b=new byte[1024];
	                int n = 0;
	                // read returns -1 at the end of the current entry, which ends the copy.
	                while ((n=zin.read(b,0,1024) ) >= 0)
	                {
	                	out.write(b,0,n);
	                }
	                zin.closeEntry();
	                out.close();
	                fout.close();
	            }
	        }
	       zin.close(); 
	       bin.close();
	       fin.close();

	    }
	    
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	        // Rethrown so reloadSetting reports the failure and does not mark forms as loaded.
	        throw ex;
	    }

	}

	private void dirChecker(String dir) 
	{
	    File f = new File(location + dir);
	    try
	    {
	        // Same containment check as unzip; a path that cannot be made canonical is skipped
	        // too.
	        if(!f.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator))
	        {
	            return;
	        }
	    }
	    catch(java.io.IOException ex)
	    {
	        return;
	    }
	    if(!f.isDirectory()) 
	    {
	        f.mkdirs();
	    }
	}
}
