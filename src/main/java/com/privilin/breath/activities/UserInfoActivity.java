/*
 * Shows the signed-in user's profile, lets the user edit it in place, and sends the changes back
 * to the server. getUserInfo fetches the profile on a SendThread, fills the shared user object in
 * its handler, and then posts to the hand handler, which repaints every row. Dialogs, a popup and
 * child activities (album, camera, crop, signature, tags, phone binding, address) change the views
 * and fields, and each of them sets infoChanage. Leaving through goBack or the back key calls
 * modifyInfo when something changed. modifyInfo builds the form from the views and user, uploads
 * it, and finishes the activity once the response arrives.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.AddressEntity;
import com.privilin.breath.entities.Tags;
import com.privilin.breath.entities.User;
import com.privilin.breath.utils.FileUtil;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息
 *
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Root view of the page; the popup is anchored to it and its touch listener closes open
	 * editors.
	 */
	private View layout;
	private PopupWindow pop;
	private MyApplication app;
	private LoadingDialog dialog;
	private ImageView headImg;
	private TextView nickTv,sexTv,starTv,placeTv,personalSignTv,personalTagTv,pwdTv,phoneTv,addressTv;
	private EditText nickEdit;
	private RelativeLayout nickLayout,sexLayout,starLayout,placeLayout,signLayout,tagLayout,modifyPwdLayout,modifyPhoneLayout,addressLayout;
	private Dialog sexDialog,provinceDialog,dateDialog;
	/**
	 * infoChanage makes leaving the page save first, isEdit is true while the nickname EditText is
	 * shown, and birthPicked means the year/month/day fields came from the date picker rather than
	 * from the server.
	 */
	private boolean infoChanage=false,isEdit=false,birthPicked=false;
	/**
	 * fileName is the camera output name that timeToString sets; headPicPath is the cropped head
	 * image saved locally for upload; phoneNo is the unmasked mobile number that the phone row
	 * only shows masked.
	 */
	private String fileName,headPicPath,phoneNo;
	private DatePicker datePicker;
	//默认是男
	private String[] sexs={"男","女"};
	//默认为1990年
	private int year=1990;
	//默认为1月
	private int month=1;
	//默认为1日
	private int day=1;
	
	/**
	 * Choices for the location dialog; the chosen entry is copied into province and then shown in
	 * placeTv.
	 */
	private String[] provinces={"北京","天津","上海","重庆","河北","河南","云南","辽宁","黑龙江","湖南","安徽","山东","新疆","江苏","浙江","江西","湖北","广西","甘肃","山西","内蒙古","陕西","吉林","福建","贵州","广东","青海","西藏","四川","宁夏","海南","台湾","香港","澳门"};
	private String province="";
	private CheckedTextView provinceCheckedTv;
	/**
	 * Filled by getUserInfo and edited in place by the dialogs and results; every modifyInfo call
	 * here passes this same object.
	 */
	private User user=new User();
	//临时变量,用于设置生日过程中记录数字滚动的数值
	private int tempYear=1991,tempMonth=1,tempDay=1;
	/**
	 * Runs on the main thread. 0 closes the loading dialog, 1 repaints every row from user, and 2
	 * shows a load-failure toast; getUserInfo's handler posts 1 or 2 first and always posts 0
	 * last.
	 */
	Handler hand = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 1:
				if (Utils.isEmpty(user.getHeadPath())) {
					headImg.setImageBitmap(app.getDefaultUser());
				}else {
					Utils.display(UserInfoActivity.this, headImg, 
							user.getHeadPath()+"?pid="+System.currentTimeMillis(),app.getDefaultUser());
				}
				
				nickTv.setText(user.getNickName());
				if (Utils.isEmpty(user.getSex())) {
					sexTv.setText("");
				}else {
					sexTv.setText(user.getSex());
				}
				if (Utils.isEmpty(user.getConstellation())) {
					starTv.setText("");
				}else {
					String constellationStr=user.getConstellation();
					// The constellation field holds a birth date as year/month/day, e.g.
					// "1990/5/20" gives y=1990, m=5, d=20; these also seed the date picker's
					// starting value.
					String yearStr=constellationStr.substring(0, constellationStr.indexOf("/"));
					String monthStr=constellationStr.substring(constellationStr.indexOf("/")+1,constellationStr.lastIndexOf("/"));
					String dayStr=constellationStr.substring(constellationStr.lastIndexOf("/")+1);
					int y=Integer.parseInt(yearStr);
					int m=Integer.parseInt(monthStr);
					int d=Integer.parseInt(dayStr);
					year=y;
					month=m;
					day=d;
					starTv.setText(Utils.getConstellation(m, d));
				}
				
				if (Utils.isEmpty(user.getLocation())) {
					placeTv.setText("");
				}else {
					placeTv.setText(user.getLocation());
				}
				if (Utils.isEmpty(user.getSign())) {
					personalSignTv.setText("");
				}else {
					personalSignTv.setText(user.getSign());
				}
				// Tag names are joined, each followed by a space, so tags A and B show as "A B ".
				if (user.getTags()==null||user.getTags().length==0) {
					personalTagTv.setText("");
				}else {
					String tagStr="";
					for (int i = 0; i < user.getTags().length; i++) {
						Tags tag=user.getTags()[i];
						tagStr=tagStr+tag.getClassify()+" ";
					}
					personalTagTv.setText(tagStr);
				}
				AddressEntity entity=user.getAddress();
				if (entity==null) {
					addressTv.setText("点此添加收货地址");
				}else {
					addressTv.setText(entity.getProvince()+entity.getDetail()+entity.getName());
				}
				
				pwdTv.setText("******");
				if (Utils.isEmpty(user.getMobileNo())) {
					phoneTv.setText("点击绑定手机号");
					UserSet.getInstance().setBind(false);
					// With no bound phone, the password row is hidden unless the stored login type
					// equals Params.WITHNAMELOGIN.
					if (!SharedPreferenceHelper.getLoginType(UserInfoActivity.this).equals(Params.WITHNAMELOGIN)) {
						modifyPwdLayout.setVisibility(View.GONE);
					}
				}else {
					UserSet.getInstance().setBind(true);
					String phoneStr=user.getMobileNo();
					phoneNo=phoneStr;
					// The number is masked as first three digits, four stars and the digits from
					// index 7 on, e.g. 12345678901 shows 123****8901; it needs at least seven
					// characters.
					String childStart=phoneStr.substring(0, 3);
					String childEnd=phoneStr.substring(7, phoneStr.length());
					phoneTv.setText(childStart+"****"+childEnd);
					modifyPwdLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				Utils.showToast(UserInfoActivity.this, "用户信息加载失败", false);
				break;
			default:
				break;
			}
			
		};
	};
	
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout =LayoutInflater.from(this).inflate(R.layout.user_info_layout, null);
		setContentView(layout);
		app=(MyApplication) getApplicationContext();
		app.add(this);
		
		headImg=(ImageView)findViewById(R.id.headImg);
		nickTv=(TextView)findViewById(R.id.nickTv);
		nickEdit=(EditText)findViewById(R.id.nickEdit);
		sexTv=(TextView)findViewById(R.id.sexTv);
		starTv=(TextView)findViewById(R.id.starTv);
		placeTv=(TextView)findViewById(R.id.placeTv);
		personalSignTv=(TextView)findViewById(R.id.personalSignTv);
		personalTagTv=(TextView)findViewById(R.id.personalTagTv);
		pwdTv=(TextView)findViewById(R.id.pwdTv);
		phoneTv=(TextView)findViewById(R.id.phoneTv);
		addressTv=(TextView)findViewById(R.id.addressTv);
		
		nickLayout=(RelativeLayout)findViewById(R.id.nickLayout);
		sexLayout=(RelativeLayout)findViewById(R.id.sexLayout);
		starLayout=(RelativeLayout)findViewById(R.id.starLayout);
		placeLayout=(RelativeLayout)findViewById(R.id.placeLayout);
		signLayout=(RelativeLayout)findViewById(R.id.signLayout);
		tagLayout=(RelativeLayout)findViewById(R.id.tagLayout);
		modifyPwdLayout=(RelativeLayout)findViewById(R.id.modifyPwdLayout);
		modifyPhoneLayout=(RelativeLayout)findViewById(R.id.modifyPhoneLayout);
		addressLayout=(RelativeLayout)findViewById(R.id.addressLayout);
		
		headImg.setOnClickListener(this);
		nickLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		starLayout.setOnClickListener(this);
		placeLayout.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		tagLayout.setOnClickListener(this);
		modifyPwdLayout.setOnClickListener(this);
		modifyPhoneLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		
		// A touch on the page background closes the photo popup and commits a nickname edit;
		// returning false lets the touch go on to the views.
		layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (pop!=null&&pop.isShowing()) {
					pop.dismiss();
				}
				checkEdit();
				return false;
			}
		});
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		getUserInfo();
	}

	/**
	 * Shows the loading dialog and starts a GET that carries the user and account ids from
	 * UserSet; the reply is handled on the main thread by infoHandler.
	 */
	public void getUserInfo(){
		@SuppressLint("HandlerLeak")
		Handler infoHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==Params.SUCCESS) {
					String responseStr=msg.obj.toString();
					try {
						JSONObject json=new JSONObject(responseStr);
						String code=json.optString("code");
						
						// Only code "1" counts as success; any other code, or a non-success
						// message, goes down the failure path with toast 2.
						if ("1".equals(code)) {
							JSONObject data=json.optJSONObject("data");
							
							user.setId(data.optString("id"));
							user.setNickName(data.optString("nickName"));
							
							String picHead=data.optString("headPath");
							// A missing head path is stored as "" so the repaint falls back to the
							// default avatar.
							if (!Utils.isEmpty(picHead)) {
								user.setHeadPath(picHead);
							}else {
								user.setHeadPath("");
							}
							
							user.setSign(data.optString("sign"));
							user.setSex(data.optString("sex"));
							user.setAge(data.optString("age"));
							user.setConstellation(data.optString("constellation"));
							user.setLocation(data.optString("location"));
							user.setMobileNo(data.optString("mobileNo"));
							user.setLiveRoomNo(data.optString("liveRoomNo"));
							user.setDeviceNo(data.optString("deviceNo"));
							user.setStatus(data.optString("status"));
							
							JSONArray array=data.optJSONArray("labelDtos");
							// Tags are replaced only when the reply has a non-empty array;
							// otherwise the tags already in user stay as they were.
							if (array!=null&&array.length()>0) {
								Tags tags[]=new Tags[array.length()];
								for (int i = 0; i < array.length(); i++) {
									JSONObject jo=array.optJSONObject(i);
									Tags tag=new Tags();
									tag.setId(jo.optString("id"));
									tag.setClassify(jo.optString("classify"));
									tags[i]=tag;
								}
								user.setTags(tags);
								app.setTags(tags);
							}
							
							JSONArray userAddressDtos=data.optJSONArray("userAddressDtos");
							// Only the first address in the list is kept.
							if (userAddressDtos!=null&&userAddressDtos.length()!=0) {
								JSONObject aJson=userAddressDtos.optJSONObject(0);
								AddressEntity entity=new AddressEntity();
								entity.setAddressId(aJson.optString("id"));
								entity.setName(aJson.optString("name"));
								entity.setPhoneNo(aJson.optString("phoneNo"));
								entity.setPostcode(aJson.optString("postcode"));
								entity.setProvince(aJson.optString("province"));
								entity.setDetail(aJson.optString("detail"));
								user.setAddress(entity);
							}
							
							hand.sendEmptyMessage(1);
							Log.i("msg", "获取用户信息成功："+responseStr);
						}else {
							hand.sendEmptyMessage(2);
							Log.e("msg", "获取用户信息失败："+responseStr);
						}
					} catch (Exception e) {
						Log.e("msg", "处理个人信息异常："+e.getMessage());
					}
				}else {
					hand.sendEmptyMessage(2);
					Log.e("msg", "获取用户信息失败："+msg.obj.toString());
				}
				// Posted after 1 or 2 on the same looper, so the dialog closes after the views are
				// refreshed.
				hand.sendEmptyMessage(0);
			};
		};
		
		dialog.show();
		String url=Params.URLHEAD+"/realUser/getUserInfo?userId="+UserSet.getInstance().getUserId()+"&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(infoHandler, url, "get").start();
	}
	
	/**
	 * Merges the view state into user, checks the nickname, and posts a multipart update; the
	 * response handler toasts the outcome and finishes the activity in every case, including parse
	 * errors.
	 */
	public void modifyInfo(final User user){
		@SuppressLint("HandlerLeak")
		Handler modHandler=new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what==Params.SUCCESS) {
					String result=msg.obj.toString();
					try {
						JSONObject json=new JSONObject(result);
						String code=json.optString("code");
						String content=json.optString("content");
						if ("1".equals(code)) {
							Utils.showToast(UserInfoActivity.this, "资料修改成功", true);
							sendBroadcast(new Intent(Params.USERINFOUPDATED));
						}else {
							Utils.showToast(UserInfoActivity.this, content, false);
						}
					} catch (Exception e) {
						//解析失败时忽略
					}
					Log.i("msg", "资料修改成功");
				}else {
					Log.e("msg", "修改资料失败");
					Utils.showToast(UserInfoActivity.this, "资料修改失败", false);
				}
				finish();
			};
		};
		// The mobile number is always sent from phoneNo, which is set only by a load that returned
		// a number or by a binding result.
		user.setMobileNo(phoneNo);
		
		// A picked birth date is written as year/month/day, e.g. 1995, 3 and 8 become "1995/3/8";
		// without a pick, the loaded value or "" is kept.
		if (birthPicked) {
			user.setConstellation(year+"/"+month+"/"+day);	
		}else {
			if (!Utils.isEmpty(this.user.getConstellation())) {
				user.setConstellation(this.user.getConstellation());
			}else {
				user.setConstellation("");
			}
		}
		// Sex and location are read back from the labels, which the dialogs updated.
		user.setSex(sexTv.getText().toString());
		user.setLocation(placeTv.getText().toString());
		
		Map<String, String> userMap=new HashMap<String, String>();
		
		userMap.put("id",user.getId());
		// All spaces are removed, so "a b" becomes "ab"; an empty result keeps the old nickname,
		// and a one-character result stops here with a toast, so nothing is sent and the page
		// stays open.
		String nickName=nickEdit.getText().toString().trim().replaceAll(" ", "");
		
		if (Utils.isEmpty(nickName)) {
			nickName=user.getNickName();
		}else {
			if (nickName.length()<2) {
				Utils.showToast(this, "昵称长度不合规范", false);
				return;
			}
		}
		
		String constellation=user.getConstellation();
		
		if (Utils.isEmpty(constellation)) {
			constellation="";
		}
		userMap.put("nickName", Utils.isEmpty(nickName)?user.getNickName():nickName);
		userMap.put("sex", Utils.isEmpty(user.getSex())?"":user.getSex());
		userMap.put("age", Utils.isEmpty(user.getAge())?"":user.getAge());
		userMap.put("constellation", constellation);
		userMap.put("location", Utils.isEmpty(user.getLocation())?"":user.getLocation());
		
		Map<String, String> fileMap=null;
		// The head image is sent as a file part only after a crop saved one; otherwise fileMap
		// stays null.
		if (!Utils.isEmpty(headPicPath)) {
			fileMap=new HashMap<String, String>();
			fileMap.put("headImg", headPicPath);
		}
		dialog.show();
		
		String url=Params.URLHEAD+"/realUser/updateUserInfo?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(modHandler, url, "file", userMap,fileMap).start();
	}
	
	/**
	 * The first press only closes the popup; a later one saves when something changed, or else
	 * just closes the page.
	 */
	public void goBack(View view){
		if (pop!=null&&pop.isShowing()) {
			pop.dismiss();
		}else{
			if (infoChanage) {
				modifyInfo(user);
			}else {
				finish();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void checkEdit(){
		// Commits the nickname editor back to the label and marks the profile changed. Every click
		// and every background touch calls this, so leaving the field is enough to commit it.
		if (isEdit) {
			nickEdit.setVisibility(View.GONE);
			nickTv.setVisibility(View.VISIBLE);
			isEdit=false;
			nickTv.setText(nickEdit.getText().toString());
			infoChanage=true;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showPopupWindow(){
		// The popup is built once and reused; its three items use this activity as click listener,
		// which is why their ids appear in onClick.
		if (pop==null) {
			View contentView=LayoutInflater.from(this).inflate(R.layout.modify_photo_popupwindow, null);
			TextView albumTv=(TextView)contentView.findViewById(R.id.albumTv);
			TextView takePhotoTv=(TextView)contentView.findViewById(R.id.takePhotoTv);
			TextView cancleTv=(TextView)contentView.findViewById(R.id.cancleTv);
			
			albumTv.setOnClickListener(this);
			takePhotoTv.setOnClickListener(this);
			cancleTv.setOnClickListener(this);
			
			ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			contentView.setLayoutParams(params);
			pop=new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			pop.update();
		}
		pop.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Marks the profile changed as soon as editing starts, even if the text ends up the same.
	 */
	public void editNickName(){
		nickEdit.setVisibility(View.VISIBLE);
		nickTv.setVisibility(View.INVISIBLE);
		nickEdit.setText(nickTv.getText().toString());
		isEdit=true;
		infoChanage=true;
	}
	
	public void showSexDialog(){
		if (sexDialog==null) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			// Index 0 is preselected each time the dialog is built; a choice updates the label and
			// closes the dialog.
			builder.setSingleChoiceItems(sexs, 0, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					sexTv.setText(sexs[which]);
					infoChanage=true;
					sexDialog.dismiss();
				}
			});
			sexDialog=builder.create();
			sexDialog.setCanceledOnTouchOutside(true);
		}
		
		if (sexDialog!=null&&!sexDialog.isShowing()) {
			sexDialog.show();
		}
	}
	
	public void showProvinceDialog(){
		if (provinceDialog==null) {
			provinceDialog=new Dialog(this, R.style.dialogStyle);
			View view=LayoutInflater.from(this).inflate(R.layout.provice_picker, null);
			ListView provinceListView=(ListView)view.findViewById(R.id.provinceListView);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.province_picker_item,R.id.provinceCheckedTv,provinces);
			provinceListView.setAdapter(adapter);
			provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping a row toggles its check state: a checked row clears province, an
					// unchecked row takes its text; the dialog closes either way.
					provinceCheckedTv=(CheckedTextView)view.findViewById(R.id.provinceCheckedTv);
					if (provinceCheckedTv!=null) {
						if (provinceCheckedTv.isChecked()) {
							provinceCheckedTv.setChecked(false);
							province="";
							provinceDialog.dismiss();
						}else {
							provinceCheckedTv.setChecked(true);
							province=provinceCheckedTv.getText().toString();
							provinceDialog.dismiss();
						}
						Log.i("msg", province);
					}
				}
			});
			// The dialog is 252 dp square, converted to pixels with the app's display density.
			provinceDialog.setContentView(view, new ViewGroup.LayoutParams((int)(252*app.getDensity()), (int)(252*app.getDensity())));
			provinceDialog.setCanceledOnTouchOutside(true);
			
			provinceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					// Applies the pick only when province is non-empty; province is set only after
					// a row click, which also sets provinceCheckedTv, so that field is not null
					// here.
					if (!Utils.isEmpty(province)) {
						placeTv.setText(province);
						provinceCheckedTv.setChecked(false);
						infoChanage=true;
					}
				}
			});
		}
		provinceDialog.show();
	}
	
	@SuppressWarnings("deprecation")
	public void showBirthPicker(){
		if (dateDialog==null) {
			dateDialog=new Dialog(this, R.style.pickerStyle);
			View view=LayoutInflater.from(this).inflate(R.layout.date_picker, null);
			datePicker=(DatePicker)view.findViewById(R.id.myPicker);
			// The picker starts from the current birth date and is seeded only when the dialog is
			// first built; later openings keep the picker's own state.
			tempYear=year;tempMonth=month;tempDay=day;
			//0~11,所以需要减一
			datePicker.init(year, month-1, day, new DatePicker.OnDateChangedListener() {
				
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					tempYear=year;
					//0~11
					tempMonth=monthOfYear+1;
					tempDay=dayOfMonth;
				}
			});
			TextView cancleTv=(TextView)view.findViewById(R.id.cancleTv);
			cancleTv.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dateDialog.dismiss();
				}
			});
			TextView okTv=(TextView)view.findViewById(R.id.okTv);
			okTv.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//在选中的时间小于当前日期时可以获取
					if (isBirthDay()) {
						year=tempYear;
						month=tempMonth;
						day=tempDay;
						starTv.setText(Utils.getConstellation(month, day));
						infoChanage=true;
						birthPicked=true;
						Log.i("msg", year+","+month+","+day);
						dateDialog.dismiss();
					}else {
						Utils.showToast(UserInfoActivity.this, "亲,你是穿越过来的吧~", false);
					}
				}
			});
			dateDialog.setCancelable(true);
			dateDialog.setCanceledOnTouchOutside(true);
			dateDialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		dateDialog.show();
	}
	
	/**
	 * 用于判断滚动到的日期是否在当前日期之前
	 * @return 
	 */
	public boolean isBirthDay(){
		//时间差翻译成毫秒值
		long nowMililis=System.currentTimeMillis()+UserSet.getInstance().getTimeDifference()*1000L;
		// Today is the device clock plus the server offset from UserSet, converted from seconds to
		// milliseconds.
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(nowMililis);
		int nowYear=calendar.get(Calendar.YEAR);
		int nowMonth=calendar.get(Calendar.MONTH)+1;
		int nowDay=calendar.get(Calendar.DAY_OF_MONTH);
				
		// Compares year, then month, then day. For example, with today in the same year and month
		// as the picked date, a picked day one past today returns false and today itself returns
		// true.
		if (tempYear<=nowYear) {
			if (tempYear<nowYear) {
				return true;
			}else {
				//如果选择的年份和当前年份相同
				if (tempMonth<=nowMonth) {
					if (tempMonth<nowMonth) {
						return true;
					}else {
						//如果月份也相同,判断一下日是否超越
						if (tempDay<=nowDay) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 个人签名
	 */
	public void go2setSign(){
		Intent intent=new Intent(this, PersonalSignActivity.class).putExtra("sign", user.getSign());
		startActivityForResult(intent, 2);
	}
	
	/**
	 * 设置标签
	 */
	public void go2setTag(){
		Intent intent=new Intent(this, TagsActivity.class).putExtra("fromUser", true);
		startActivityForResult(intent, 4);
		
		// Starts the tags screen (result code 4), then also saves if something changed or if the
		// nickname text passes Utils.isMobileNO.
		if (infoChanage||Utils.isMobileNO(nickEdit.getText().toString())) {
			
			modifyInfo(user);
		}
	}
	
	/**
	 * 修改密码
	 */
	public void go2setPassword(){
		// Opens the password screen in modify mode and passes the unmasked phone number.
		Intent intent=new Intent(this, FindPasswordActivity.class).putExtra("mobile",phoneNo).putExtra("isModify", true);
		startActivity(intent);
	}
	
	/**
	 * 设置手机号
	 */
	public void go2setMobilePhoneNumber(){
		Intent intent=new Intent(this,BindMobileActivity.class);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * checkEdit runs before every click, so an open nickname editor is committed before any other
	 * action starts.
	 */
	public void onClick(View v) {
		checkEdit();
		switch (v.getId()) {
		case R.id.headImg:
			showPopupWindow();
			break;
		case R.id.cancleTv:
			pop.dismiss();
			break;
		case R.id.albumTv:
			pop.dismiss();
			pickFromAlbum();
			break;
		case R.id.takePhotoTv:
			pop.dismiss();
			// fileName must be set before takePhoto, because both the camera's output file and the
			// result for code 1 are built from it.
			timeToString();
			takePhoto();
			break;
		case R.id.nickLayout:
			editNickName();
			break;
		case R.id.sexLayout:
			showSexDialog();
			break;
		case R.id.starLayout:
			showBirthPicker();
			break;
		case R.id.placeLayout:
			showProvinceDialog();
			break;
		case R.id.addressLayout:
			Intent intent=new Intent(this, AddressActivity.class);
			// The placeholder text means no address is loaded, so the address screen opens with no
			// existing address.
			if (addressTv.getText().toString().equals("点此添加收货地址")) {
				startActivityForResult(intent, 6);
			}else {
				intent.putExtra("address", user.getAddress());
				startActivityForResult(intent, 6);
			}
			break;
		case R.id.signLayout:
			go2setSign();
			break;
		case R.id.tagLayout:
			go2setTag();
			break;
		case R.id.modifyPwdLayout:
				go2setPassword();
			break;
		case R.id.modifyPhoneLayout:
			go2setMobilePhoneNumber();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 从相册中获取照片 
	 */
	public void pickFromAlbum() {
	
		Intent intent=new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 0);
	}
	
	private void takePhoto(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		// The camera writes the photo to external storage under fileName, a 14-digit timestamp
		// with no extension.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName)));  
		startActivityForResult(intent, 1);  
	}
	
	private void timeToString() {
		// The time is the device clock plus the server offset from UserSet, converted from seconds
		// to milliseconds.
		Long time = System.currentTimeMillis()+UserSet.getInstance().getTimeDifference()*1000L;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		fileName = format.format(time);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes: 0 album, 1 camera, 2 signature, 3 phone binding, 4 tags, 5 crop, 6
		// address. Only RESULT_OK results are handled, and codes 0 and 1 both go on to the crop
		// step.
		if (resultCode == RESULT_OK) {   
			if (requestCode == 0) {   
				startPhotoZoom(data.getData());
			}else if (requestCode == 1) {   
				File temp = new File(Environment.getExternalStorageDirectory() + "/" + fileName);   
				startPhotoZoom(Uri.fromFile(temp));   
			}else if (requestCode==2) {
				String sign=data.getStringExtra("sign");
				personalSignTv.setText(sign);
				user.setSign(sign);
			}else if (requestCode==3) {
				phoneNo=data.getStringExtra("mobile");
				// Same masking as the profile repaint: the first three digits, four stars, then
				// the digits from index 7 on.
				String childStart=phoneNo.substring(0, 3);
				String childEnd=phoneNo.substring(7, phoneNo.length());
				phoneTv.setText(childStart+"****"+childEnd);
				user.setMobileNo(phoneNo);
				
				modifyPwdLayout.setVisibility(View.VISIBLE);
			}else if (requestCode==4) {
				// Tags are edited on their own screen, so the whole profile is reloaded from the
				// server.
				getUserInfo();
			}else if (requestCode==5) {
				if (data != null) {   
					setPicToView(data);   
				}   
			}else if (requestCode==6) {
				AddressEntity entity=(AddressEntity) data.getSerializableExtra("address");
				if (entity!=null) {
					user.setAddress(entity);
					addressTv.setText(entity.getProvince()+entity.getDetail()+entity.getName());
				}
			}
		}
	}
	
	
	public void startPhotoZoom(Uri uri) {   
		// Asks a crop activity for a 1:1 crop scaled to 300 by 300; return-data makes it return
		// the bitmap in the result extras under "data", which setPicToView reads (result code 5).
		Intent intent = new Intent("com.android.camera.action.CROP");   
		intent.setDataAndType(uri, "image/*");   
		intent.putExtra("crop", "true");   
		//设置裁剪比例框宽高相同
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);
		
		intent.putExtra("outputX", 300);  
		intent.putExtra("outputY", 300); 
		
		intent.putExtra("return-data", true);   
		startActivityForResult(intent, 5);   
	} 
	
	private void setPicToView(Intent picdata) {   
		Bundle extras = picdata.getExtras();   
		if (extras != null) {   
			try {
				// The bitmap is shown at once; a save failure is only logged and leaves the
				// profile unmarked as changed.
				Bitmap photo = (Bitmap) extras.getParcelable("data");
				Drawable drawable = new BitmapDrawable(null, photo);
				// The saved path goes into headPicPath, which modifyInfo uploads as the headImg file.
				headPicPath=FileUtil.saveFile(this, "temphead.jpg", photo);
				headImg.setImageDrawable(drawable);
				infoChanage=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}   
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the popup, then saves when something changed or the nickname text
		// passes Utils.isMobileNO; in both cases it returns without calling super, so the
		// platform's own back handling is not started.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (pop!=null&&pop.isShowing()) {
				pop.dismiss();
				return false;
			}
			if (infoChanage||Utils.isMobileNO(nickEdit.getText().toString())) {
				modifyInfo(user);
				return false;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A loading dialog still showing is closed before the window goes away, so no dialog
		// window is leaked.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		FileUtil.deleteFile();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page-level analytics: the start here is paired with the end logged in onPause.
		MobclickAgent.onPageStart("个人信息页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("个人信息页面");
		MobclickAgent.onPause(this);
	}
}
