/*
 * Shows a full-screen camera preview with a location overlay, and lets the user save one JPEG
 * tagged to the current session. The surface callbacks own the camera: surfaceCreated opens it,
 * surfaceChanged sets the picture size and starts the preview, and surfaceDestroyed releases it.
 * The GPS button turns location updates on and off. onLocationChanged stores the formatted
 * coordinates and accuracy, shows the take-picture button once accuracy is good enough, and posts
 * message 1 so mHandler writes the text. The picture callback writes the bytes to external
 * storage, then finishes the activity with the path in the "imagefile" extra. onPause and onResume
 * remove and re-request updates while gpsrefresh is set.
 */
package com.zalsatix.odisha.mina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraViewGPS extends Activity implements SurfaceHolder.Callback, LocationListener {
	/**
	 * Opened in surfaceCreated and set to null in surfaceDestroyed, and the take-picture listener
	 * calls it directly, so it is only usable while the surface exists.
	 */
	Camera mCamera;
	/**
	 * Lets surfaceChanged stop a running preview before it changes the parameters.
	 */
	private boolean mPreviewRunning;
	LayoutInflater controlInflater = null;
	private String account;
	/**
	 * True while the user has GPS started; it is read by onResume and onPause so updates follow
	 * the activity's visible lifetime.
	 */
	private boolean gpsrefresh = false;
	private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
	private Calendar cal;
	private String mlattitude;
	private String mlongitude;
	private LocationManager mgr;
	/**
	 * The provider is chosen once by getBestProvider with fine accuracy among enabled providers,
	 * then reused. It stays null if none matched, and then no updates are requested.
	 */
	private String best;
	/**
	 * Accuracy in metres as Double.toString text, for example "12.0".
	 */
	private String accu;
	SurfaceView mSurfaceView;
	SurfaceHolder mSurfaceHolder;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The picture parameters are changed below, so a preview that is already running is
		// stopped first.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		try {
			Camera.Parameters p = mCamera.getParameters();
			List<Camera.Size> s = p.getSupportedPictureSizes();
			if (s != null) {

				Iterator<Camera.Size> i = s.iterator();

				while (i.hasNext()) {
					Camera.Size cSize = i.next();

					// Use the first supported picture size whose width is between 1024 and 1299.
					if (cSize.width >= 1024) {
						if (cSize.width < 1300) {
							p.setPictureSize(cSize.width, cSize.height);
							break;
						}
					}

				}
			}

			// JPEG matches the JPEG callback passed to takePicture.
			p.setPictureFormat(ImageFormat.JPEG);

			mCamera.setParameters(p);

			mCamera.setPreviewDisplay(holder);

		} catch (IOException e) {
			// A failed setPreviewDisplay is logged with a timestamp through
			// UtilityShared.writeErrors, and the preview is still started after it.
			cal = Calendar.getInstance();
			String mess = " { Exception:CameraViewGPS-surfaceChanged-" + formatter.format(cal.getTime()) + ": " + e.getMessage() + " } ";
			UtilityShared.writeErrors(CameraViewGPS.this, mess);
		}

		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open() with no argument opens the first back-facing camera.
		mCamera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.gc();
		// The preview is stopped before release, and the field is cleared so no later call uses a
		// released camera.
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		mPreviewRunning = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// account later supplies the first two characters of each picture file name.
		BizCredentials bizCred = UtilityShared.getUserCredentials(this);
		account = bizCred.account;

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camerasurface_gps);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera_gps);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		controlInflater = LayoutInflater.from(getBaseContext());
		// The controls are inflated without a parent and added over the surface at full size, so
		// the buttons and text overlay the preview.
		View viewControl = controlInflater.inflate(R.layout.cameracontrol_gps, null);
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(viewControl, layoutParamsControl);
		this.mgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// If GPS is off, the location settings screen is opened, and setup continues without
		// waiting.
		if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(myIntent);
		}

		final Button gpsbtn = (Button) findViewById(R.id.gpsbtn);
		gpsbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView clicktv = (TextView) findViewById(R.id.clicktv);
				clicktv.setVisibility(View.INVISIBLE);
				TextView viewtv = (TextView) findViewById(R.id.waittv);
				viewtv.setVisibility(View.VISIBLE);
				// Start branch: asks for updates at most every 8000 ms or 1 m of movement, and the
				// wait text stays shown until a fix arrives.
				if (gpsrefresh == false) {
					if (best == null) {

						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
						best = mgr.getBestProvider(criteria, true);

					}

					// No provider may be on; onResume requests the updates once one is.
					if (best != null) {
						mgr.requestLocationUpdates(best, 8000, 1, CameraViewGPS.this);
					}

					gpsrefresh = true;
					((Button) v).setText("Stop GPS");
				} else {
					// Stop branch: removes updates only if a provider was ever found, and restores
					// the prompt text.
					gpsrefresh = false;
					if (best != null) {
						mgr.removeUpdates(CameraViewGPS.this);
					}
					((Button) v).setText("Start GPS");
					viewtv.setVisibility(View.INVISIBLE);
					clicktv.setVisibility(View.VISIBLE);
				}
			}
		});

		final Button takepic = (Button) findViewById(R.id.takepicture_gps);
		takepic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCamera.takePicture(null, null, myPictureCallback_JPG);
			}
		});
	}

	@Override
	public void onLocationChanged(Location location) {

		// The default-locale number format sets the separators. With at most 8 fraction digits,
		// 20.296123456 becomes "20.29612346".
		NumberFormat df = DecimalFormat.getInstance();

		df.setMaximumFractionDigits(8);
		double lat = location.getLatitude();
		mlattitude = df.format(lat);
		double lon = location.getLongitude();
		mlongitude = df.format(lon);
		Double acc = (double) location.getAccuracy();
		try {
			Button takepicture = (Button) findViewById(R.id.takepicture_gps);
			// The take-picture button appears only under 100 m. For example, 35.0 shows it and
			// hides the wait text, while 150.0 hides it again.
			if (acc < 100.0) {
				takepicture.setVisibility(View.VISIBLE);
				TextView viewtv = (TextView) findViewById(R.id.waittv);
				viewtv.setVisibility(View.INVISIBLE);
			} else {
				takepicture.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		accu = acc.toString();
		// The latitude, longitude and accuracy text is written by mHandler when it handles message
		// 1.
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * The handler is created with the activity, so handleMessage runs on the main thread. Case 1
	 * copies the stored strings into the overlay and greys their background.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				TextView latti = (TextView) findViewById(R.id.latlng);
				latti.setText(mlattitude + ", " + mlongitude);
				latti.setBackgroundColor(Color.GRAY);

				TextView accr = (TextView) findViewById(R.id.accu);
				accr.setBackgroundColor(Color.GRAY);
				accr.setText(" Accuracy:\u00ef\u00bf\u00bd" + accu + "m");


				break;

			}
			return true;
		}
	});

	/**
	 * Writes the JPEG into "Zalsatix" on external storage. For account "AB12" at 1400000123456 ms
	 * the name is "AB0000123456.jpg", since substring(3) drops the first three digits.
	 */
	Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {


				String imagefile = "";
				String exception="";
		
				try {
					// The mkdirs result is not checked. If the folder is missing, the
					// FileOutputStream constructor throws and is caught below.
					File sddirectory = new File(Environment.getExternalStorageDirectory(), "Zalsatix");
					sddirectory.mkdirs();

					File outFile = new File(sddirectory, account.substring(0, 2) + Long.toString(System.currentTimeMillis()).substring(3) + ".jpg");
					FileOutputStream fos = new FileOutputStream(outFile);

					fos.write(data);
					fos.close();
					imagefile = outFile.getAbsolutePath();

				} catch (FileNotFoundException e) {
					exception=" FileNotFoundException: " +e.getMessage();
				} catch (IOException e) {
					exception=" IOException: " +e.getMessage();
				}finally{
					// exception stays empty on success, so a length over 4 means a catch block
					// ran, since both prefixes are longer than that.
					if(exception.length()>4){
						cal = Calendar.getInstance();
						String mess = " { Exception:CameraViewGPS-PictureCallback-" + formatter.format(cal.getTime()) + ": " + exception + " } ";
						UtilityShared.writeErrors(CameraViewGPS.this, mess);
						
						Toast.makeText(CameraViewGPS.this.getApplicationContext(),	"Unable to save picture. Delete old pictures to free memory.",  Toast.LENGTH_LONG).show();
					}
				}

			// Always finishes with RESULT_OK. imagefile is the absolute path, set only after a
			// complete write.
			Intent i = getIntent();
			i.putExtra("imagefile", imagefile);


			setResult(Activity.RESULT_OK, i);
			finish();
		}

	};

	@Override
	protected void onResume() {
		super.onResume();

		System.gc();

		// On return, updates are re-requested at 10000 ms, not the button's 8000 ms.
		if (gpsrefresh == true) {
			if (best == null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				best = mgr.getBestProvider(criteria, true);
			}
			if (best != null) {
				mgr.requestLocationUpdates(best, 10000, 1, this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		System.gc();

		// Updates are removed only if the user had started them, which matches the check in
		// onResume.
		if (gpsrefresh == true) {
			if (best != null) {
				mgr.removeUpdates(CameraViewGPS.this);
			}
		}
	}

}
