package com.ixrovik.presencepro.views.devices;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrovik.presencepro.devices.DevicesFragment;
import com.ixrovik.presencepro.devices.FriendsFragment;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPNewUserJoinOrganizationActivity;
import com.ixrovik.protectedpro.R;

import java.io.IOException;

/**
 * Shows the camera preview and reads a QR code from its frames with zxing, then closes with
 * RESULT_OK. Started with the "joinOrganization" extra, it leaves the code's text in
 * PPNewUserJoinOrganizationActivity.scanResult, which that screen reads in onActivityResult; with
 * the "Friends" extra, in FriendsFragment.pendingScan, which the friends page adds when it starts;
 * a device's code (from the add-device list) goes to DevicesFragment.scannedCode, which the devices
 * page registers when it shows again. Without the camera (or its permission) it closes with
 * RESULT_CANCELED. Help opens the scanning help page.
 */
public class PPCameraScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "PPCameraScanActivity";
	private static final int CAMERA_PERMISSION_REQUEST = 1;

	private SurfaceHolder holder = null;
	private Camera camera = null;
	private final QRCodeReader reader = new QRCodeReader();
	private boolean joinOrganization = false;
	private boolean scanned = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_scan);

		joinOrganization = getIntent().getBooleanExtra("joinOrganization", false);
		// A scan that is left without a code must not hand on an earlier one.
		if (joinOrganization) {
			PPNewUserJoinOrganizationActivity.scanResult = null;
		}

		SurfaceView preview = (SurfaceView) findViewById(R.id.sv_camera_preview);
		preview.getHolder().addCallback(this);
		findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PPCameraScanActivity.this, PPQrScanHelpActivity.class));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
		} else {
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
		releaseCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != CAMERA_PERMISSION_REQUEST) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (holder != null) {
				openCamera();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Each preview frame is decoded until one holds a QR code.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		if (scanned) {
			return;
		}
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			scanned = true;
			Logger.debug(TAG, "QR code read");
			if (joinOrganization) {
				PPNewUserJoinOrganizationActivity.scanResult = text;
			} else if (getIntent().getBooleanExtra("Friends", false)) {
				FriendsFragment.pendingScan = text;
			} else {
				DevicesFragment.scannedCode = text;
			}
			releaseCamera();
			setResult(RESULT_OK);
			finish();
		} catch (NotFoundException | ChecksumException | FormatException e) {
			// No readable code in this frame; the next frame is tried.
		} finally {
			reader.reset();
		}
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// The first back-facing camera; null when the phone has none.
			camera = Camera.open();
			if (camera == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Logger.error(TAG, "Camera unavailable: " + e.getMessage());
			releaseCamera();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
