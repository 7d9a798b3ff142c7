/*
 * Shows the account screen: login and register buttons when no user is authenticated, otherwise
 * the user's photo, contact details, balances and class, with taps routed to other activities.
 * initUserInfo fills the views from the auth, account, integral and personal-info services. It
 * runs when the view is created and again on login, logout and user-info-update bus events.
 * onResume refreshes only the balances and class name. Changing the photo chains two activity
 * results: the camera writes to picFile, a numbered copy goes to a crop activity, and the cropped
 * bitmap is saved, shown and uploaded.
 */
package com.up366.judicial.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.bitmap.BitmapMgr;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.PackageUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.common.bus.UserInfoUpdate;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.mine.joinclass.ClassNameUtil;
import com.up366.judicial.logic.mine.personalinfo.IPersonalMgr;
import com.up366.judicial.logic.mine.personalinfo.PersonalInfo;
import com.up366.judicial.logic.mine.personalinfo.PersonalInfoRecoder;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.statistic.StatisticMgr;
import com.up366.judicial.ui.account.recharge.RechargeActivity;
import com.up366.judicial.ui.base.BaseFragment;
import com.up366.judicial.ui.mine.login.LoginActivity;
import com.up366.judicial.ui.mine.register.RegisterActivity;
import com.up366.judicial.ui.mine.user.classes.JoinClassActivity;
import com.up366.judicial.ui.mine.user.dealhistory.DealLocalHistoryActivity;
import com.up366.judicial.ui.mine.user.message.MessageActivity;
import com.up366.judicial.ui.mine.user.voucher.VoucherActivity;
import com.up366.judicial.ui.widget.CircleImageView;

import java.io.File;

public class UserInfoFragment extends BaseFragment {

	/**
	 * Kept across onCreateView calls so the same inflated tree is reused instead of being inflated
	 * again.
	 */
	private View view;

	/**
	 * initUserInfo toggles these two as a pair, so exactly one of the two panels is visible at a
	 * time.
	 */
	@ViewInject(R.id.menus_userinfo_no_login) private LinearLayout ll_noLogin;
	@ViewInject(R.id.menus_userinfo_has_login) private ScrollView sv_hasLogin;
	@ViewInject(R.id.menu_userinfo_head_photo) private LinearLayout ll_head;
	@ViewInject(R.id.menu_userinfo_email_layout) private LinearLayout ll_email;
	@ViewInject(R.id.menu_userinfo_mobile_layout) private LinearLayout ll_mobile;
	@ViewInject(R.id.menus_userinfo_recharge_history_layout) private LinearLayout ll_recharge;
	/**
	 * These final null fields are filled by ViewUtils.inject in onCreateView and are null until it
	 * runs.
	 */
	@ViewInject(R.id.menus_userinfo_userhead_pic)		private final CircleImageView userPhoto = null;
	@ViewInject(R.id.menus_userinfo_username)			private final TextView username = null;
	@ViewInject(R.id.menus_userinfo_mobile)			    private final TextView mobile = null;
	@ViewInject(R.id.menus_userinfo_email)				private final TextView email = null;
	@ViewInject(R.id.menus_userinfo_account)			private final TextView account = null;
	@ViewInject(R.id.menus_userinfo_integral)			private final TextView integral = null;
	@ViewInject(R.id.menus_userinfo_class)				private final TextView userclass = null;
	@ViewInject(R.id.menus_userinfo_voucher)			private final TextView voucher = null;
	@ViewInject(R.id.app_version_code1)					private final TextView vcode1 = null;
	@ViewInject(R.id.app_version_code2)					private final TextView vcode2 = null;

	@ViewInject(R.id.menus_userinfo_login_button)		private final Button login = null;
	@ViewInject(R.id.menus_userinfo_register_button)	private final Button register = null;
	@ViewInject(R.id.menus_userinfo_loginout)			private final Button loginout = null;
	@ViewInject(R.id.menus_userinfo_message_center_button)	private final Button messageCenter = null;
	@ViewInject(R.id.menus_userinfo_recharge_botton)	private final Button recharge = null;
	
	/**
	 * Static, so it is shared by every instance of this fragment; getUserPhoto sets it as the
	 * camera output, and both result branches read it.
	 */
	private static File picFile;
	/**
	 * Crop output edge in pixels, sent as both outputX and outputY, so the cropped bitmap is 200
	 * by 200.
	 */
	private final int picSize = 200;
	/**
	 * The two request codes differ so that onActivityResult can tell a capture result from a crop
	 * result.
	 */
	private static final int TAKEPHOTO = 100;
	private static final int PHOTO_REQUEST_CUT = 200;
	/**
	 * Raised before each camera launch and appended to the temporary copy's name, e.g. picFile
	 * /p/head.jpg with index 3 gives /p/head.jpg3temp.jpg; saveUsePhoto rebuilds the same name to
	 * delete it.
	 */
	private int photoIndex;
	private Bitmap photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read back from stored preferences each time the fragment resumes, so values changed on
		// another screen show up on return.
		voucher.setText(ContextMgr.getService(IIntegralRuleMgr.class).getMyVoucherFromPre() + " 张");
		account.setText(ContextMgr.getService(IAccountMgr.class).getMyAccountFromPre() + " 元");
		integral.setText(ContextMgr.getService(IIntegralRuleMgr.class).getMyIntegralFromPre() + " 分");
		IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
		if (auth.getAuthInfo().isAuthed()) {
			userclass.setText(ClassNameUtil.getUserClassName());
		}
		// Paired with onPageEnd in onPause under the same simple class name, so both calls use one
		// page key.
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}
	@Override
	public void onDestroyView() {
		// Undoes the register call made in onCreateView before the view is torn down.
		EventBusUtils.unregister(this);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered with each view, as onDestroyView unregisters.
		EventBusUtils.register(this);
		// On reuse, the cached view is first detached from its old parent, because a view cannot
		// be added to a second parent.
		if (view == null) {
			view = inflater.inflate(R.layout.menus_userinfo_content, null);
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Must run before initUserInfo and the version labels, which read the injected views.
		ViewUtils.inject(this, view);
		initUserInfo();
		// The label is the config value under "VERSION_CODE" followed by the package version name,
		// and the same text goes into both labels.
		String versionName = LoadConfig.getInstance().loadDataFromConfig("VERSION_CODE") + PackageUtils.getVersionName(Up366Application.getGlobalContext());
		vcode1.setText(versionName);
		vcode2.setText(versionName);
		return view;
	}

	private void initUserInfo() {

		IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
		// When not authenticated, only the panel switch happens; the method returns before any
		// field is filled.
		if (auth.getAuthInfo().isAuthed() == false) {
			sv_hasLogin.setVisibility(View.GONE);
			ll_noLogin.setVisibility(View.VISIBLE);
			return;
		}

		sv_hasLogin.setVisibility(View.VISIBLE);
		ll_noLogin.setVisibility(View.GONE);
		
		PersonalInfoRecoder.getPhotoPath();
		PersonalInfo info = PersonalInfoRecoder.loadLocalPersonalInfo();
		// Placeholders are set before display so that both loading and failed loads show the
		// default photo.
		BitmapMgr.configDefLoadingImage(R.drawable.gerenxinxi_user_photo).configDefaultLoadFailedImage(R.drawable.gerenxinxi_user_photo);
		// With an empty or null URL the default image is shown, not the last account's photo.
		if(!StringUtils.isEmptyOrNull(info.getPhotoUrl())) {
			BitmapMgr.display(userPhoto, info.getPhotoUrl());
		} else {
			userPhoto.setImageResource(R.drawable.gerenxinxi_user_photo);
		}
		// The name comes from the auth student info; phone and email come from the locally stored
		// PersonalInfo.
		username.setText(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentName());
		mobile.setText(info.getPhone());
		email.setText(info.getEmail());
		account.setText(ContextMgr.getService(IAccountMgr.class).getMyAccountFromPre() + " 元");
		voucher.setText(ContextMgr.getService(IIntegralRuleMgr.class).getMyVoucherFromPre() + " 张");
		integral.setText(ContextMgr.getService(IIntegralRuleMgr.class).getMyIntegralFromPre() + " 分");
        userclass.setText(ClassNameUtil.getUserClassName());
    }

	@OnClick(value = {	R.id.menus_userinfo_login_button,
						R.id.menus_userinfo_register_button,
						R.id.menu_userinfo_head_photo,
						R.id.menus_userinfo_message_center_button,
						R.id.menu_userinfo_voucher_layout,
						R.id.menus_userinfo_recharge_history_layout,
						R.id.menus_userinfo_recharge_botton,
						R.id.menus_userinfo_loginout,
						R.id.menus_userinfo_class })
	public void onClick(View view) {
		// Most branches log an analytics event and then open an activity; the recharge branch
		// returns early with a toast when offline.
		switch (view.getId()) {
		case R.id.menus_userinfo_login_button:
			StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_LOGIN_MANUALLY,"{enterbtn:1}");
			JumperUtils.JumpTo(getActivity(), LoginActivity.class);
			UMeng.newEvent("login_me");
			break;
		case R.id.menus_userinfo_register_button:
			StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_REGISTER,"{registerbtn:1}");
			JumperUtils.JumpTo(getActivity(), RegisterActivity.class);
			UMeng.newEvent("register_book");
			break;
		case R.id.menu_userinfo_head_photo:
			UMeng.newEvent("user_photo");
			getUserPhoto();
			break;
		case R.id.menus_userinfo_message_center_button:
			UMeng.newEvent("user_message_center");
			JumperUtils.JumpTo(getActivity(), MessageActivity.class);
			break;
		case R.id.menu_userinfo_voucher_layout:
			UMeng.newEvent("user_my_voucher");
			JumperUtils.JumpTo(getActivity(), VoucherActivity.class);
			break;
		case R.id.menus_userinfo_recharge_history_layout:
			JumperUtils.JumpTo(getActivity(), DealLocalHistoryActivity.class);
			break;
		case R.id.menus_userinfo_recharge_botton:
			if (isNetworkDisconnected()) {
				showNoNetworkToast();
				return;
			}
			JumperUtils.JumpTo(getActivity(), RechargeActivity.class);
			break;
		case R.id.menus_userinfo_loginout:
			IAuthMgr authMgr = ContextMgr.getService(IAuthMgr.class);
			// The student info is serialized before logout runs; initUserInfo switches the panels
			// when a LogoutEvent arrives.
			StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_LOGOUT, JSON.toJSONString(authMgr.getStudentInfo()));
			authMgr.logout();
			break;
		case R.id.menus_userinfo_class:
			JumperUtils.JumpTo(getActivity(), JoinClassActivity.class);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Needs a network connection. The camera writes its full-size image straight to picFile
	 * through EXTRA_OUTPUT. If no activity can take the intent, the error is logged and a toast is
	 * shown, but photoIndex has already been raised.
	 */
	private void getUserPhoto() {
		if (!NetworkStatus.isConnected()) {
			showToastMessage("请联网...");
			return;
		}
		
		UMeng.newEvent("user_photo");
		picFile = new File(PersonalInfoRecoder.getPhotoPath());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));

		try {
			photoIndex++;
			startActivityForResult(intent, TAKEPHOTO);
		} catch (Exception e) {
			Logger.error("start IMAGE_CAPTURE error ...", e);
			showToastMessage("照相机不可用...");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results from either step are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case TAKEPHOTO:
					if (picFile != null) {
						String newPath = picFile.getAbsolutePath() + photoIndex + "temp.jpg";
						// crop a temporary copy of the captured photo
						FileHelper.copyFile(picFile.getAbsolutePath(), newPath, true);
						// Cropping works on the copy; the cropped JPEG is later written over the
						// photo path in saveUsePhoto.
						startPhotoZoom(Uri.fromFile(new File(newPath)), picSize);
					}
					break;
				case PHOTO_REQUEST_CUT:
					// A crop result that carries no intent is skipped.
					if (intent != null) {
						saveUsePhoto(intent);
					}
					break;
			}
		}
	}

	/**
	 * The crop action is handled by whatever installed app answers it. A 1:1 aspect ratio and
	 * size-by-size output give a square, and return-data asks for the bitmap to come back in the
	 * extras under "data", which saveUsePhoto reads.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * Saves the cropped bitmap over the personal photo path, deletes the temporary copy, refreshes
	 * the views and uploads when online; when offline the photo is only saved locally.
	 */
	private void saveUsePhoto(Intent picdata) {
		Bitmap photo = null;
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			photo = bundle.getParcelable("data");
			if(null == photo) {
				Logger.error("photo = bundle.getParcelable(\"data\") = null");
				return;
			}
			String path = PersonalInfoRecoder.getPhotoPath();
			FileHelper.saveMyBitmapJPG(path, photo);

			//删除缓存文件
			String filePath = picFile.getAbsolutePath() + photoIndex + "temp.jpg";
			// File.delete reports failure by returning false, so a missing copy does not reach the
			// catch.
			try {
				new File(filePath).delete();
			} catch (Exception e) {}
			// initUserInfo shows the stored photo URL; the new local file is displayed only after
			// a successful upload.
			initUserInfo();
			if(NetworkStatus.isConnected()) {
				ContextMgr.getService(IPersonalMgr.class).uploadPhoto(path, new IPersonalMgr.SyncInfoResult() {
					@Override
					public void onResult(int result, String info) {
						// A result of 0 means success; any other value shows the returned info
						// text in a failure toast.
						if(0 == result) {
							showToastMessage("头像更新成功");
							UMeng.newEvent("user_photo_success");
							String path = PersonalInfoRecoder.getPhotoPath();
							if(new File(path).exists()) {
								// Clearing the cache key first makes BitmapMgr reload the
								// overwritten file rather than an old bitmap for the same path;
								// the remote URL's entry is cleared too, so later loads fetch the
								// new image.
								BitmapMgr.clearCache(path);
								BitmapMgr.display(userPhoto, path);
								BitmapMgr.clearCache(PersonalInfoRecoder.loadLocalPersonalInfo().getPhotoUrl());
							}
						} else {
							showToastMessage("头像更新失败：" + info);
							UMeng.newEvent("user_photo_failed");
						}
					}
				});
			}
		}
	}

	// release resource
	private void destoryImage() {
		// The check guards against recycling twice, and the field is nulled afterwards.
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
			photo = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destoryImage();
	}

	/**
	 * The bus delivers onEventMainThread on the UI thread, which initUserInfo needs because it
	 * touches views. The handlers are registered only between onCreateView and onDestroyView, so
	 * the views exist.
	 */
	public void onEventMainThread(LogoutEvent e) {
		initUserInfo();
	}

	public void onEventMainThread(LoginSuccessEvent e) {
		initUserInfo();
	}
	
	/**
	 * Refreshes all the displayed fields after another screen changes the user's stored info.
	 */
	public void onEventMainThread(UserInfoUpdate e) {
		initUserInfo();
	}

}
