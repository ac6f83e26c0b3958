/*
 * Shows a swipeable row of caller-supplied image views with a strip of small indicator bars
 * beneath it. setShowImageViews hands the images to the private adapter, rebuilds one bar per
 * image and re-selects the current page. Swiping and setShowPosition both recolour the bars
 * through updateIndicator. A tap on any image or on the pager is reported to the registered
 * OnItemClickListener with the pager's current index. The inflated layout must contain a ViewPager
 * and a LinearLayout under the ids that init looks up, since both are cast without checks.
 */
package com.zalsavex.renter.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalsavex.renter.R;

import java.util.ArrayList;

public class FlipImageView extends RelativeLayout {
	
	private ViewPager mViewPager = null;
	
	private LinearLayout mIndicators = null;
	
	private ViewPagerAdapter mAdapter = null ;
	
	private OnItemClickListener mListener = null;
	
	public FlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Each image gets the shared click listener, which replaces any listener the caller had set on
	 * it. Bars are 20x10 px with 10 px side margins, and each bar uses its index as its view id,
	 * which updateIndicator matches against the page position.
	 */
	public void setShowImageViews(ArrayList<ImageView> imgViews){
		ArrayList<View> views = new ArrayList<View>();
		
		for(ImageView imgView:imgViews){
			imgView.setOnClickListener(mOnClickListener);
			views.add(imgView);
		}
		
		mAdapter.notifyDataSetChanged(views);
		int count = imgViews.size();
		mIndicators.removeAllViews();
		for(int i = 0 ; i < count ; i++){
			View v = new View(getContext());
			v.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 10);
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			v.setLayoutParams(lp);
			v.setId(i);
			mIndicators.addView(v);
		}
		
		// Re-applies the current page so the bars match the new list; if the new list is shorter,
		// setShowPosition pulls the index down to the last image.
		setShowPosition(mViewPager.getCurrentItem());
	}
	
	public void setShowPosition(int position){
		// Clamps only from above: with 3 images, a request for position 5 becomes 2.
		if(position > mAdapter.getCount() - 1){
			position = mAdapter.getCount() - 1;
		}
		mViewPager.setCurrentItem(position);
		updateIndicator(position);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mListener != null){
				mListener.onItemClick(FlipImageView.this, mViewPager.getCurrentItem());
			}
		}
	};
	
	private void updateIndicator(int position){
		for(int i = 0 ; i < mIndicators.getChildCount() ; i++ ){
			View v = mIndicators.getChildAt(i);
			if(v.getId() == position){
				v.setBackgroundColor(Color.WHITE);
			}else{
				v.setBackgroundColor(Color.BLACK);
			}
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		mListener = listener;
	}
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.flip_image_view, this);
		mViewPager =(ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		mIndicators = (LinearLayout) findViewById(R.id.flip_image_view_indicator);
		mAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnClickListener(mOnClickListener);
	}
	
	private class ViewPagerAdapter extends PagerAdapter{
		private ArrayList<View> mDatas = new ArrayList<View>();
		
		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.addView(mDatas.get(position),lp);
			return mDatas.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		/**
		 * Looking each page up in the current list lets notifyDataSetChanged drop pages that are
		 * no longer present: a view missing from the new list reports POSITION_NONE, and the pager
		 * then destroys it.
		 */
		@Override
		public int getItemPosition(Object object) {
			int position = mDatas.indexOf(object);
			return position >= 0 ? position : POSITION_NONE;
		}
		
		public void notifyDataSetChanged(ArrayList<View> datas){
			mDatas = datas;
			super.notifyDataSetChanged();
		}
		
	}
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateIndicator(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int status) {
		}
	};
	
	public interface OnItemClickListener{
		void onItemClick(FlipImageView view, int position);
	}

}
