/*
 * Lists agent comments, one row per map, and lets the user phone the agent from a row. getView
 * reuses rows through a ViewHolder tag. It turns the comment timestamp into a date followed by
 * "更新" and strips HTML from the comment body. It asks the owning MoreCommentActivity to load the
 * agent photo from RenterUtil.BASEIMAGEURL plus the photo path, then attaches a click listener to
 * the call icon. A tap reports the event through MobclickAgent and OdsUtil.sendEventToGoogle. It
 * then either asks for confirmation and opens the dialer with the agent's mobile number, or shows
 * a toast when the number is blank.
 */
package com.zalsavex.renter.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavex.renter.R;
import com.zalsavex.renter.activity.MoreCommentActivity;
import com.zalsavex.renter.util.OdsUtil;
import com.zalsavex.renter.util.RenterUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MoreCommentAdapter extends BaseAdapter {

	private MoreCommentActivity context;
	private ArrayList<HashMap<String, Object>> list;
	
	/**
	 * One field reused by all rows; it holds only the last bound row's holder.
	 */
	ViewHolder holder = null;
	
	String trackId;
	
	public MoreCommentAdapter(Context context, 
			ArrayList<HashMap<String, Object>> list,
			String trackId) {
		// Throws ClassCastException unless the context is a MoreCommentActivity, whose
		// getInternetImg is used for photos.
		this.context = (MoreCommentActivity)context;
		this.list = list;
		this.trackId = trackId;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.more_comment_list, null);
			holder.call = (ImageView) convertView.findViewById(R.id.call);
			holder.agentPic = (ImageView) convertView.findViewById(R.id.agent_pic);
			holder.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
			holder.agentName = (TextView) convertView.findViewById(R.id.agent_name);
			holder.officeName = (TextView) convertView.findViewById(R.id.office_name);
			holder.commentTitle = (TextView) convertView.findViewById(R.id.comment_title);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// T and Z are quoted literals here, so the text is read as a time in the device's default
		// zone rather than as UTC.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		try {
			Date date = sf.parse(list.get(position).get("commentTime").toString());
			// The same formatter is switched to a date-only pattern, so the output keeps the day
			// and drops the time.
			sf.applyPattern("yyyy-MM-dd");
			holder.commentTime.setText(sf.format(date).toString() + "更新" );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.agentName.setText(list.get(position).get("agentName").toString());
		holder.officeName.setText(list.get(position).get("officeName").toString());
		holder.comment.setText(OdsUtil.removeAllHtmlTag(list.get(position).get("comment").toString()));
		holder.commentTitle.setText(list.get(position).get("commentTitle").toString());
		
		context.getInternetImg(RenterUtil.BASEIMAGEURL + list.get(position).get("photo").toString(), holder.agentPic, R.drawable.default_middle_man);
		
		// Captured as final so the listener created below dials this row's number; each bind
		// replaces the recycled row's old listener.
		final String telephone = list.get(position).get("agentMobile").toString();
		
		System.out.println(telephone);
		
		holder.call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 打电话
				MobclickAgent.onEvent(context, "AgentComment2PhoneButton");
				OdsUtil.sendEventToGoogle(context, "AgentComment2PhoneButton", trackId);
				// A number made only of spaces counts as missing and leads to the toast.
				if (telephone != null && !"".equals(telephone.trim())){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("是否拨打电话？");
					// 否 sits on the positive button with a null listener, which only closes the
					// dialog; dialing is wired to the negative button labelled 是.
					builder.setPositiveButton("否", null);
					builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
						    @Override
							public void onClick(DialogInterface dialog, int which) {
						    	// 拨打电话程序
								Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+telephone));
								// NEW_TASK lets the intent start even when the context is used
								// outside an activity task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
				}else{
					Toast.makeText(context, "没有获取该经纪人电话", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return convertView;
	}
	
	static class ViewHolder{
		ImageView agentPic;
		ImageView call;
		TextView commentTime;
		TextView agentName;
		TextView officeName;
		TextView commentTitle;
		TextView comment;
	}

}
