/*
 * Gets one image, from the camera or from the gallery, and hands back its Uri. The camera writes
 * to a file in the external cache directory, named by the camera_file_name extra and set up in
 * initData. The gallery returns a Uri in its result. Any other click, such as the top bar's back,
 * ends the screen without a result.
 */
package com.lanvinex.gztwoa.ui.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.ui.base.BaseActivity;
import com.lanvinex.gztwoa.widget.TopBar;

import java.io.File;

/**
 * 图片选择: takes a photo into camera_file_name or picks one from the gallery, through the
 * system's intents, and returns the image's Uri as the result's data.
 */
public class ImageChoiceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes that tell the two results apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_CAMERA = 301, REQUEST_CODE_GALLERY = 302;

	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_choice_activity);
		initViews();
		initData();
	}

	@Override
	protected void initViews() {
		TopBar.setTitle(this, getIntent().getStringExtra("from_title"));
		setListener();
	}

	@Override
	protected void setListener() {
		TopBar.getBack(this).setOnClickListener(this);
		findViewById(R.id.bt_camera).setOnClickListener(this);
		findViewById(R.id.bt_gallery).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Built before any click, because the camera intent and its result handling both need the
		// same path.
		cameraFile = new File(getExternalCacheDir(), getIntent().getStringExtra("camera_file_name"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_camera:
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the photo to this file, so the result is read back from the same
			// file rather than from the returned intent.
			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(intentCamera, REQUEST_CODE_CAMERA);
			break;
		case R.id.bt_gallery:
			Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentGallery, REQUEST_CODE_GALLERY);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or pick leaves this screen open so the user can try again.
		if (resultCode == RESULT_OK) {
			// For the camera the Uri is rebuilt from cameraFile; for the gallery it comes from the
			// returned intent.
			Uri uri = requestCode == REQUEST_CODE_CAMERA ? Uri.fromFile(cameraFile) : data.getData();
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
