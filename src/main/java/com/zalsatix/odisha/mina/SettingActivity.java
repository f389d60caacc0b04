/*
 * A settings screen fragment that shows local storage usage and offers three actions: wiping local
 * reports and images, exporting chosen report groups to external storage, and removing the
 * account. onCreateView reads the stored credentials, wires the three buttons and fills the
 * counters through setMemoryInfo. Wipe and export each run on a plain thread. When the work ends,
 * the thread posts a code to mHandler, which shows the result on the handler's thread. The
 * credentials, the chosen form types and the wipe progress dialog live in fields that the dialog
 * callbacks and the worker threads share.
 */
package com.zalsatix.odisha.mina;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class SettingActivity extends Fragment
{
	/**
	 * Text shown by the handler's code 1 toast.
	 */
	private String retval;		
	private TextView pcountTv;
	private TextView scountTv;
	private TextView rusageTv;
	private TextView internaTv;
	private TextView exterTv;
	private Button exportBtn;
	private Button removeBtn;
	/**
	 * The three credential fields are set once, in onCreateView. The typed password is checked
	 * against password before a wipe, and deleteImages picks files by uname and account.
	 */
	private String uname;
	private String password;
	private String account;
	/**
	 * Positions of the checked entries in R.array.form_types. The list is recreated each time the
	 * export dialog opens and is read by the export worker, where 0 means drafts, 1 reports to
	 * send and 2 pending reports.
	 */
	private List<Integer> mSelectedItems;
	/**
	 * Wipe progress dialog; the worker thread dismisses it when deleteImages returns.
	 */
	private ProgressDialog pd;
	// the workers use the activity through this, as the screen may be left while they run
	private Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View fragmentView = inflater.inflate(R.layout.setting_activity_layout, container, false);
		context = getActivity();
		BizCredentials bizCred = UtilityShared.getUserCredentials(getActivity());
		uname = bizCred.username;
		password = bizCred.password;
		account = bizCred.account;

		Button deleteImageBtn = (Button)fragmentView.findViewById(R.id.settingActivityIb3);
		deleteImageBtn.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{			
				BizDbAdapter dbAdapter = new BizDbAdapter(getActivity());
				dbAdapter.open();
				
				// A wipe is offered only when fetchAllReadyData returns no rows; otherwise code 3
				// is posted. The cursor and adapter are closed right after this check, before the
				// user answers the dialog.
				Cursor cursor = dbAdapter.fetchAllReadyData();
				
				if(cursor.getCount() <= 0)
				{
					LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflator.inflate(R.layout.dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));
					final EditText et = (EditText)view.findViewById(R.id.edit01);
					et.setHint("Enter your login password");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setView(view)
					.setIcon(R.drawable.icon)
					.setTitle("Delete all reports?")
					.setMessage("WARNING! This will delete all images and saved reports. Please sync all completed reports first.")
					.setCancelable(false)
					.setPositiveButton("Continue", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							String ePass = et.getText().toString();
							// The typed text is compared with the stored password ignoring letter
							// case, so "Secret" matches "secret".
							if(ePass.equalsIgnoreCase(password))
							{
								// The last argument makes the dialog cancelable, so the user can
								// close it while the worker keeps deleting.
								pd = ProgressDialog.show(getActivity(), "", "Deleting. Please wait...", true, true);
								
								Thread thread = new Thread()
								{
									@Override
									public void run() 
									{
										// Deleting runs off the UI thread. Code 2 then makes the
										// handler broadcast the zero count and refresh the
										// counters on its own thread.
										deleteImages();
										pd.dismiss();
										mHandler.sendEmptyMessage(2);
									}
								};
								thread.start();							
							}
							else
							{
								Toast.makeText(getActivity().getApplicationContext(), "Wrong password", Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				else
				{
					mHandler.sendEmptyMessage(3);
				}
				
				cursor.close();
				dbAdapter.close();

			}				
		});
		
		
		pcountTv = (TextView)fragmentView.findViewById(R.id.settingActivityPhotoCountTv);
		scountTv = (TextView)fragmentView.findViewById(R.id.settingActivitySignCountTv);
		rusageTv = (TextView)fragmentView.findViewById(R.id.settingActivityReportUsageTv);
		internaTv = (TextView)fragmentView.findViewById(R.id.settingActivityInternalTv);
		exterTv = (TextView)fragmentView.findViewById(R.id.settingActivityExternalTv);
		// Runs during view creation and again after each wipe; it lists two directories and counts
		// reports in the database on the calling thread.
		setMemoryInfo();
		
		
		exportBtn = (Button)fragmentView.findViewById(R.id.settingActivityExportBtn);
		exportBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(UtilityShared.sdCardMounted())
				{
					createExportDialog();
				}
				else
				{
					showSdCardWarning();
				}

			}
		});
		
		removeBtn = (Button)fragmentView.findViewById(R.id.settingActivityRemoveAccountBtn);
		removeBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				removeUserAccount();
			}
		});
		
		return fragmentView;
	}

	private void setMemoryInfo() 
	{
		// list() counts every entry in the folder, files and subfolders alike.
		File dirs = new File(Environment.getExternalStorageDirectory() , "Zalsatix");
		if(dirs.exists())
		{
			String[] files = dirs.list();
			pcountTv.setText("Total number of photos = " +Integer.toString(files.length));
		}
		else
		{
			pcountTv.setText("Total number of photos = 0");
		}
		
		File dirsSign = new File(Environment.getExternalStorageDirectory() , ".BizFiles");
		if(dirsSign.exists())
		{
			String[] files = dirsSign.list();
			scountTv.setText("Number of signature images = " +Integer.toString(files.length));
		}
		else
		{
			scountTv.setText("Number of signature images = 0");
		}
		
		BizDbAdapter db = new BizDbAdapter(getActivity());
		db.open();
		int rc = db.countAllReports();
		rusageTv.setText("Total number of reports = " +Integer.toString(rc));
		db.close();
		
		String iAvailSize = getAvailableInternalMemorySize();
		internaTv.setText("Available internal = " + iAvailSize);
		
		String eAvailSize = getAvailableExternalMemorySize();
		exterTv.setText("Available SD = " + eAvailSize);
	}

	
	@SuppressLint("NewApi")
	public static String getAvailableInternalMemorySize() 
	{
		// Free space is available blocks times block size. For example, 1,000,000 blocks of 4096
		// bytes give 4,096,000,000 bytes, which formatSize turns into "3,906MB".
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
		long availableBlocks; 
		
		// The long getters exist from API 18. Older devices use the int getters, whose results are
		// widened to long before they are multiplied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		} 
		else {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		}
		return formatSize(availableBlocks * blockSize);
	}

	@SuppressLint("NewApi")
	public static String getAvailableExternalMemorySize() 
	{
		String availString;
		
		// Storage that is not MEDIA_MOUNTED, read-only mounts included, reports "No memory card"
		// instead of a size.
		if (externalMemoryAvailable()) 
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize;
			long availableBlocks; 
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			} 
			else {
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			
			availString = formatSize(availableBlocks * blockSize);
		} 
		else 
		{
			availString = "No memory card";
		}
		
		return availString;
		
	}

	public static boolean externalMemoryAvailable() 
	{
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Divides by 1024 at most twice with integer division, so the largest unit is MB and fractions
	 * are dropped. Sizes under 1024 get no suffix. For 2,500,000,000 bytes, 2,441,406 KB becomes
	 * 2384 MB and prints as "2,384MB".
	 */
	public static String formatSize(long size) 
	{
		String suffix = null;

		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Commas go in from the right every three digits. For "2384", the offset starts at 1,
		// giving "2,384"; with four or more digits left of a comma the loop goes on.
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null) resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	
	/**
	 * Asks for confirmation. On Remove it wipes the app's data, opens LoginActivity and finishes
	 * the host activity. Any exception is only printed, and the screen stays as it was.
	 */
	private void removeUserAccount()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Html.fromHtml("Removing account will delete"
        		+ " all the data associated with the account."))
               .setCancelable(false).setTitle("Remove Account")
               .setPositiveButton("Remove", new DialogInterface.OnClickListener() 
               {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                	   dialog.dismiss();
					try
					{
						clearApplicationData();
						Intent regIntent = new Intent(getActivity(), LoginActivity.class);
						startActivity(regIntent);
						getActivity().finish();
					}	
					catch (Exception e)
					{
						e.printStackTrace();
					}
                   }                   
               })
               
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
               {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	            	   dialog.dismiss();
	               }
	           });
            
		    AlertDialog alert = builder.create();
		    alert.show();
	}

	/**
	 * Deletes every entry in the app's data directory (the parent of the cache directory) except
	 * "lib", then clears "zalsatixPrefs".
	 */
	public void clearApplicationData() 
	{
		File cache = getActivity().getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) 
		{
			String[] children = appDir.list();
			// deleteDir's result is ignored here, so an entry that cannot be removed does not stop
			// the others.
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
		
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
		sharedPrefs.edit().clear().commit();
	}

	/**
	 * Depth-first: children are removed before their directory, because File.delete removes only
	 * files and empty directories. The first failure returns false and leaves the rest in place; a
	 * plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) 
	{
		if (dir != null && dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Wipes local report data in four stages. In external storage root entries, it removes those
	 * whose name contains the account. In "Zalsatix", it removes those whose name does not contain
	 * the username. It removes everything in ".BizFiles". In internal storage it removes each
	 * "bfiles" file and its image row, then all reports.
	 */
	private void deleteImages()
	{
		int i;
		// One try covers the three external-storage stages, so an exception ends them and is
		// logged, while the internal-storage stages below still run.
		try
		{
			File dirs = Environment.getExternalStorageDirectory();
			String[] files = dirs.list();
			for(i = 0; i< files.length; i++)
			{
				String fName = files[i];
				// A substring match: any root entry whose name contains the account text is
				// deleted. File.delete removes only files and empty directories, and its result is
				// not checked.
				if(fName.contains(account))
				{
					File delFile = new File(Environment.getExternalStorageDirectory() , fName);
					delFile.delete();
				}
			}
			File dirsPhoto = new File(Environment.getExternalStorageDirectory() , "Zalsatix");
			String[] filesPhoto = dirsPhoto.list();
			for(i = 0; i< filesPhoto.length; i++)
			{
				String fName = filesPhoto[i];
				// Entries named with the username stay. With uname "ravi", "ravi_1.jpg" is kept
				// and "other.jpg" is deleted.
				if(!fName.contains(uname))
				{
					File delFile = new File(dirsPhoto , fName);
					delFile.delete();
				}
			}
			
			
			File dirsSign = new File(Environment.getExternalStorageDirectory() , ".BizFiles");
			String[] filesSign = dirsSign.list();
			for(i = 0; i< filesSign.length; i++)
			{
				String fName = filesSign[i];
				File delFile = new File(dirsSign , fName);
				delFile.delete();
			}
			
		}
		catch(Exception e) 
		{
			String log = " { Exception:SettingActivity-deleteImage-image :"+e.getMessage()+" } ";
			UtilityShared.writeErrors(context, log);
		}
	
	
		
		File dirs = context.getFileStreamPath("bfiles");
		// list() gives null while the folder does not exist yet
		String[] fileList = dirs.exists() ? dirs.list() : new String[0];
		for(i = 0; i< fileList.length; i++)
		{
			// Each file has its own try, so a failure on one file or its image row is logged and
			// the loop moves on. An adapter is opened and closed for each file.
			try
			{
				File delFile = new File(dirs , fileList[i]);
				delFile.delete();
				BizDbAdapter bda = new BizDbAdapter(context);
				bda.open();
				bda.deleteImageData(fileList[i]);
				bda.close();
			}
			catch(Exception e) 
			{
				String log = " { Exception:SettingActivity-deletebfiles-form :"+e.getMessage()+" } ";
				UtilityShared.writeErrors(context, log);
			}
		}
		
		try
		{
			// Runs after the file stages whatever they did, so the report rows go even if some
			// files stayed.
			BizDbAdapter db = new BizDbAdapter(context);
			db.open();
			
			db.deleteAllReports();
			
			db.close();
		}
		catch(Exception e) 
		{
			String log = " { Exception:SettingActivity-deleteAllReports-form :"+e.getMessage()+" } ";
			UtilityShared.writeErrors(context, log);
		}
	}


	/**
	 * Builds a client for HTTP 1.1 with UTF-8 content. Plain http is registered on port 80, and
	 * https on 443 with the default SSL factory and the browser-compatible hostname check. The
	 * thread-safe connection manager lets several threads share the client. Any exception during
	 * setup yields a default client instead.
	 */
	public HttpClient getNewHttpClient() 
	{
		DefaultHttpClient ret;
		try 
		{
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			ret = new DefaultHttpClient(ccm, params);

		} 
		catch (Exception e) 
		{
			ret = new DefaultHttpClient(); // fallback, in case of error
		}

		return ret;
	}
	
	private void createExportDialog()
	{
		mSelectedItems = new ArrayList<Integer>();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setTitle("Select form types")
		         .setMultiChoiceItems(R.array.form_types, null,
		                    new DialogInterface.OnMultiChoiceClickListener() {
		             @Override
		             public void onClick(DialogInterface dialog, int which,
		                     boolean isChecked) {
		                 if (isChecked) {
		                     mSelectedItems.add(which);
		                 } else if (mSelectedItems.contains(which)) {
		                     // Integer.valueOf is needed here: remove(int) would remove by list
		                     // position instead of by the stored value.
		                     mSelectedItems.remove(Integer.valueOf(which));
		                 }
		             }
		         })

		         .setPositiveButton("Export", new DialogInterface.OnClickListener() {
		             public void onClick(
		                      final DialogInterface dialog, int id) 
		             {
		                 
		            	 // Shows the chosen positions, such as "[0, 2]".
		            	 Toast.makeText(getActivity(), mSelectedItems.toString(), Toast.LENGTH_LONG).show();
		            	 
		            	 final ProgressDialog progDialog = ProgressDialog.show(getActivity(), "Exporting Data","Please wait...", true, true);              
	 		           
		            	  Thread thread = new Thread()
		            	  {
								@Override
		            		  	public void run() 
								{
		            		  		// Export runs off the UI thread; code 5 reports completion
		            		  		// even when some copies failed and were only logged.
		            		  		exportDataToSDCard();
									progDialog.dismiss();
									mHandler.sendEmptyMessage(5);
		            		  	}
		            	  };
		            	  thread.start();
		             }
		         })
		         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		         {
		             public void onClick(DialogInterface dialog, int id) 
		             {

		             }
		         });
		  AlertDialog alert = builder.create();
		  alert.show();
	}
	
	/**
	 * For each chosen form type, loads the matching reports. Each report's JSON file is copied
	 * from the internal "bfiles" folder into its own folder under external "BizExport", followed
	 * by its images. The report "r12.json" goes to BizExport/r12/ together with its images.
	 */
	private void exportDataToSDCard() 
	{
		int i;
		File dirs = context.getFileStreamPath("bfiles");
		File dirsSd = new File(Environment.getExternalStorageDirectory(), "BizExport");
		String filename;
		String images;
		String imgName;
		String[] imgarray;
		
		if (!dirsSd.exists()) 
		{
			dirsSd.mkdirs();
		}
		Cursor cursor = null;
		
		BizDbAdapter db = new BizDbAdapter(context);
		try 
		{
			db.open();
			
			for (int ftype : mSelectedItems) 
			{				
				// The cursor from the previous form type is closed before the variable is
				// replaced.
				if (cursor != null) cursor.close();
				if(ftype == 2)
				{
					cursor = db.getPendingReports();
				}
				else if(ftype == 1)
				{
					cursor = db.getReportsToSend();
				}
				else if(ftype == 0)
				{
					cursor = db.getDraftReports();
				}
				
				cursor.moveToFirst();
								
				for (i = 0; i < cursor.getCount(); i++) 
				{
					// Each row has its own try, so a bad row (missing file, null column) is logged
					// and skipped while the rest still export.
					try
					{
						cursor.moveToPosition(i);
						
						filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
						images = cursor.getString(cursor.getColumnIndexOrThrow("images"));
						
						File file = new File(dirs, filename);
						// The folder name drops ".json" from the report file name.
						File reportDir = new File(dirsSd, filename.replace(".json", ""));
						
						if(!reportDir.exists())
						{
							reportDir.mkdirs();
						}
						
						File reportCopy = new File(reportDir, filename);
						copy(file, reportCopy);
						
						// "images" holds comma-separated paths; each file keeps its last path
						// segment as its name, so "/x/Zalsatix/a.jpg" becomes "a.jpg".
						imgarray = images.split(",");
						for (String imgstr : imgarray)
						{
							imgName = imgstr.substring(imgstr.lastIndexOf("/") + 1);
							File destFile = new File(reportDir, imgName);
							File sourceFile = new File(imgstr);
							copy(sourceFile, destFile);
						}
					}
					catch(Exception e)
					{
						String log = " { Exception:SettingActivity-exportDataToSDCard1: "+e.getMessage()+" } ";
						UtilityShared.writeErrors(context, log);	
					}
				
				}
			}
			
			cursor.close();
		} 
		catch (Exception e) 
		{
			String log = " { Exception:SettingActivity-exportDataToSDCard2: " + e.getMessage() + " } ";
			UtilityShared.writeErrors(context, log);
		} 
		finally 
		{
			if (cursor != null)
				cursor.close();
			db.close();
		}

	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1 at end of file. Errors are logged and not
	 * rethrown, so the caller goes on with its next file; the destination is created or
	 * overwritten by FileOutputStream.
	 */
	private void copy(File src, File dst) 
	{
		try 
		{
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} 
		catch (Exception e) 
		{
			String log = " { Exception:SettingActivity-copy: " + e.getMessage() + " } ";
			UtilityShared.writeErrors(context, log);
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, so messages posted by the
	 * workers are handled there. The codes are 1 (retval toast), 2 (wipe done), 3 (images pending)
	 * and 5 (export done).
	 */
	private Handler mHandler = new Handler(new Handler.Callback() 
	{
		
		@Override
		public boolean handleMessage(Message msg) 
		{
			// the screen may have been left while a worker ran
			if (getActivity() == null) return true;

			switch (msg.what) 
			{
			
			case 1:
					
					Toast.makeText(getActivity().getApplicationContext(), retval, Toast.LENGTH_SHORT).show();
					
					break;
					
			case 2:
					// Tells receivers of "com.zalsatix.fieldreporter" that the picture count is
					// now zero. The counts on screen are then refreshed.
					Intent intent = new Intent(BizService.BROADCAST_ACTION);
	  	    		// Fill it with Data
	  	    		intent.putExtra("picCount", 0);
	  	    		// Sent alongside the zero picCount for the receivers to read.
	  	    		intent.putExtra("type", "no");
	  	    		// Broadcast it
	  	    		getActivity().sendBroadcast(intent);
	  	    		
					// Recounts the photos, signatures, reports and free space after the wipe.
					setMemoryInfo();
					
					Toast.makeText(getActivity().getApplicationContext(), "Deleted.", Toast.LENGTH_SHORT).show();
					break;
					
			case 3:
					Toast.makeText(getActivity().getApplicationContext(), "Images pending. Try again later.", Toast.LENGTH_LONG).show();
					break;
					
			case 5:
					Toast.makeText(getActivity().getApplicationContext(), "Data exported." , Toast.LENGTH_LONG).show();
					break;
					
			default:
					break;
			}

			return true;
		}
		
	});
	
	/**
	 * Shown in place of the export dialog when UtilityShared.sdCardMounted reports no card.
	 */
	private void showSdCardWarning()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("SD Card not available. Unable to send images. Please disconnect USB cable or close any file manager apps. Restarting your mobile is recommended.")
	           .setTitle("SD card error")
	           .setIcon(R.drawable.ic_dialog_alert)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	                   dialog.dismiss();
	               }
	           });
		
		AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Only calls super. Worker threads are not stopped here, which is why they use the context
	 * field and the handler checks getActivity.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}	
}
