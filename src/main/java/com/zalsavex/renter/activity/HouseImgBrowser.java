/*
 * Shows property photos in a flip view, starting at the photo index passed as "position".
 * onAllReady reads the relative paths from a JSON array extra and makes one ImageView per path.
 * Each view loads its image from the base image URL, showing a loading placeholder in the
 * meantime, and the list goes to the flip view.
 */
package com.zalsavex.renter.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.zalsavex.renter.R;
import com.zalsavex.renter.util.RenterUtil;
import com.zalsavex.renter.view.FlipImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 房产查看图片
 */
public class HouseImgBrowser extends RenterBaseActivity{
	
	private FlipImageView mFlipImageView = null;
	private ArrayList<String> mImgPaths = new ArrayList<String>();

	@Override
	public void onAllReady() {
		mFlipImageView = (FlipImageView)findViewById(R.id.flipImgs);
		mImgPaths = getImgPaths();
		ArrayList<ImageView> imgViews = new ArrayList<ImageView>() ; 
		for(String path : mImgPaths){
			ImageView v = new ImageView(this);
			// Each path is relative, so it is appended to the base image URL before loading.
			getInternetImg(RenterUtil.BASEIMAGEURL + path, v, R.drawable.imgs_loading);
			imgViews.add(v);
		}
		mFlipImageView.setShowImageViews(imgViews);
		// Without a position extra, the browser opens on the first image.
		mFlipImageView.setShowPosition(getIntent().getIntExtra("position", 0));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_imgs);
	}
	
	
	private ArrayList<String> getImgPaths(){
		ArrayList<String> paths = new ArrayList<String>();
		try {
			String data = getIntent().getStringExtra("imgPaths");
			JSONArray jpaths = new JSONArray(data);
			for(int i = 0; i < jpaths.length(); i++){
				String path = jpaths.getString(i);
				paths.add(path);
			}
		} catch (Exception e) {
			// A missing or malformed extra is caught, so the browser keeps whatever paths were
			// read before the failure and can end up with none.
			e.printStackTrace();
		}
		return paths;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
