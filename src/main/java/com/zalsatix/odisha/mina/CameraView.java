/*
 * Shows a full-screen camera preview with an overlaid capture button, saves the captured JPEG
 * under the "Zalsatix" folder in external storage, and returns its path to the caller as the
 * "imagefile" result extra. The surface callbacks own the camera: surfaceCreated opens it,
 * surfaceChanged configures it and starts the preview, and surfaceDestroyed releases it. The
 * capture button depends on the camera already being open.
 */
package com.zalsatix.odisha.mina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CameraView extends Activity implements SurfaceHolder.Callback {
 
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private Camera mCamera;
	private LayoutInflater controlInflater = null;
	private Calendar cal;
	private String account;
	private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault());
	
	/**
	 * Lets surfaceChanged stop a running preview before it changes the parameters, since the
	 * surface can change more than once.
	 */
	private boolean mPreviewRunning;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
	  // Load saved account
	  BizCredentials bizCred = UtilityShared.getUserCredentials(this);
	  account = bizCred.account;
      
      getWindow().setFormat(PixelFormat.TRANSLUCENT);
      // The title feature must be requested before setContentView, or the request has no effect.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
      
      setContentView(R.layout.camerasurface);

      mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
      mSurfaceHolder = mSurfaceView.getHolder();
      mSurfaceHolder.addCallback(this);


      controlInflater = LayoutInflater.from(getBaseContext());
      // The control layout is added on top of the surface, so the button is drawn over the
      // preview.
      View viewControl = controlInflater.inflate(R.layout.cameracontrol, null);
      ViewGroup.LayoutParams layoutParamsControl  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
      this.addContentView(viewControl, layoutParamsControl);

      // Capture button click
      Button takepic = (Button) findViewById(R.id.takepicture);
	  takepic.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // mCamera is set only after surfaceCreated, so a click before then would have no
		        // camera to use.
		        mCamera.takePicture(null, null, 
		        		myPictureCallback_JPG);
		    }
		});
	}
	       
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
    	if (mPreviewRunning) {
            mCamera.stopPreview();
        }

        Camera.Parameters p = mCamera.getParameters();
        List<Camera.Size> ss = p.getSupportedPictureSizes();
        if (ss != null) {
       		for (Camera.Size cSize : ss) {
                // Uses the first supported size with a width from 1024 up to 1299; if none
                // matches, the camera's current picture size is kept.
                if (cSize.width >= 1024 && cSize.width < 1300) {
                	p.setPictureSize(cSize.width, cSize.height);
                    break;
                }
            }
        }
        p.setPictureFormat(PixelFormat.JPEG);
        
        try {
			mCamera.setParameters(p);
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			cal = Calendar.getInstance();
			String log = " { Exception:CameraView-surfaceChanged-"+formatter.format(cal.getTime())+": "+e.getMessage()+" } ";
			UtilityShared.writeErrors(CameraView.this,log);
		}
        // This runs even if setting the parameters or the display failed, because that exception
        // is only logged.
        mCamera.startPreview();
        mPreviewRunning = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	// Opens the default camera; it stays held until surfaceDestroyed releases it.
    	mCamera = Camera.open();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.gc();
        // Stopping the preview before release, and clearing the fields, leaves the next
        // surfaceCreated to reopen the camera.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mPreviewRunning = false;
    }

    // Capture callback
    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
    		String imageFile = "";
    		String str = "";
    		FileOutputStream outStream = null;
    		try {
    			File dirs = new File(Environment.getExternalStorageDirectory(), "Zalsatix");
                if (!dirs.exists()) {
                  dirs.mkdirs();
                }
                // The name is the first two characters of the account plus the millisecond clock
                // with its first three digits dropped; for example, account "ab12" and clock
                // 1234567890123 give "ab4567890123.jpg". An account shorter than two characters
                // throws and ends up in the generic catch.
                File outFile = new File(dirs, account.substring(0,2)+Long.toString(System.currentTimeMillis()).substring(3)+".jpg");
                outStream = new FileOutputStream(outFile);
                outStream.write(data);
                outStream.close();
                
                imageFile = outFile.getAbsolutePath();

    		} catch (FileNotFoundException e) {
    			str = " FileNotFoundException: "+e.getMessage();

    		} catch (IOException e) {
    			str = " IOException: "+e.getMessage();

    		} catch (Exception e) {
    			str = " Exception: "+e.getMessage();

    		} finally {
    			// Each error text is longer than 4 characters, so any caught exception is logged
    			// and shown to the user.
    			if(str.length()>4) {
    				cal = Calendar.getInstance();
        			str = " { Exception:CameraView-PictureCallback-"+formatter.format(cal.getTime())+": "+str+" } ";
        			UtilityShared.writeErrors(CameraView.this,str);
        			Toast.makeText(getApplicationContext(), "Unable to save picture. Delete old pictures to free memory.", Toast.LENGTH_LONG).show();
    			}
    		}
            
            // Return the location of the saved image to the calling activity
            Intent i = getIntent();
            // After a failure the result is still RESULT_OK, but "imagefile" is an empty string,
            // which the caller has to check.
            i.putExtra("imagefile",imageFile );
        	CameraView.this.setResult(RESULT_OK,i);
        	CameraView.this.finish();
        	
        }
    };
    
    @Override
    protected void onResume() {
    	super.onResume();
    	System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }
    
}
