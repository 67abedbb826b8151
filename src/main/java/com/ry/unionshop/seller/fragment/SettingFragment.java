/*
 * Shows the seller's settings screen: a header with the seller's avatar, name and phone, a list of
 * settings rows, and a logout button. Seller data comes from saved state, the fragment arguments
 * or a SellerInfoHttp thread, and each path ends in sellerInfoHttpHandler, which rebuilds the
 * SettingContext rows and hands them to _releaseProgress for the list adapter. The version row
 * starts a VersionHttp thread that calls back afterFetchVersion, which posts result codes to
 * versionHttpHandler. Confirming an update starts a DownloadHttp thread that reports through the
 * DownloadProgress callbacks and ends in installApk. The loading, version and download steps share
 * the single progressDialog field.
 */
package com.ry.unionshop.seller.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ry.unionshop.seller.R;
import com.ry.unionshop.seller.common.ActivityStack;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.http.DownloadHttp;
import com.ry.unionshop.seller.common.http.HttpHelper;
import com.ry.unionshop.seller.common.http.SellerInfoHttp;
import com.ry.unionshop.seller.common.http.VersionHttp;
import com.ry.unionshop.seller.common.utils.AlarmUtils;
import com.ry.unionshop.seller.common.utils.BitmapHelper;
import com.ry.unionshop.seller.common.utils.PropertiesHelper;
import com.ry.unionshop.seller.common.utils.StoreHelper;
import com.ry.unionshop.seller.data.SettingContext;
import com.ry.unionshop.seller.push.PushHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements BaseScreenFragment, View.OnClickListener, AdapterView.OnItemClickListener, VersionHttp.VersionCallBack, HttpHelper.DownloadProgress {

	// 操作提示窗
	private ProgressDialog progressDialog;
	private RelativeLayout rlTitle;
	private TextView tvName;
	private TextView tvTel;
	private ImageView ivHead;

	private Button btnLogout;
	private ListView lvSetting;

	/**
	 * Seller record as JSON; it stays null until saved state, arguments or the HTTP load supply
	 * it, and each reader catches the exception a null or missing key causes.
	 */
	private JSONObject seller;
	/**
	 * Rows for the list, replaced by a new instance on every sellerInfoHttpHandler message;
	 * onItemClick reads row tags from it.
	 */
	private SettingContext settingContext;

	/**
	 * These three are set by afterFetchVersion before it posts code 2, then read by the update
	 * dialog and the download step.
	 */
	private String currentVersion;
	private Object newVersion;
	private String downloadUrl;

	/**
	 * The download writes to this path and installApk checks, installs or deletes the file at the
	 * same path.
	 */
	private String saveFileName = "/sdcard/unionshop/zijiapuzi-seller.apk";

	/**
	 * Saves the rows as a Serializable and the seller as JSON text so onCreateView can restore
	 * them; each is skipped when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (settingContext != null)
			outState.putSerializable("settingContext", settingContext);
		if (seller != null)
			outState.putString("seller", seller.toString());
	}

	/**
	 * 加载信息，把主要无法定值的信息，渲染成表格。
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// <editor-fold desc="iniData">
		_startProgress();
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		rlTitle = (RelativeLayout) view.findViewById(R.id.rl_title);
		ivHead = (ImageView) view.findViewById(R.id.iv_head);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvTel = (TextView) view.findViewById(R.id.tv_tel);
		ImageView ivMore = (ImageView) view.findViewById(R.id.iv_more);

		lvSetting = (ListView) view.findViewById(R.id.lv_setting);
		btnLogout = (Button) view.findViewById(R.id.btn_logout);

		btnLogout.setOnClickListener(this);
		rlTitle.setOnClickListener(this);
		lvSetting.setOnItemClickListener(this);

		// Restored values only fill fields that are still null, so data this instance kept wins
		// over the bundle.
		if (savedInstanceState != null) {
			if (settingContext == null) settingContext = (SettingContext) savedInstanceState.getSerializable("settingContext");
			if (seller == null) {
				try {
					// A string that fails to parse is caught and logged, leaving seller null so
					// the arguments path below runs.
					seller = new JSONObject(savedInstanceState.getString("seller"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// </editor-fold>
		// 加载用户信息，通过JSON传输
		if (seller == null) {
			// This path needs an arguments bundle on the fragment; a null getArguments() would
			// throw here.
			String sellerStr = super.getArguments().getString("seller");
			if (sellerStr == null) {
				Log.w("##", "加载设置页，远程获取用户信息 ...");
				// SellerInfoHttp runs off the main thread and is given sellerInfoHttpHandler as
				// its reply target.
				Thread http = new Thread(new SellerInfoHttp(getActivity(), sellerInfoHttpHandler));
				http.start();
			} else {
				try {
					seller = new JSONObject(sellerStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The message carries no obj, so the handler keeps the seller parsed just above.
				Message msg = Message.obtain(sellerInfoHttpHandler, 1);
				Bundle bundle = new Bundle();
				bundle.putString("seller", sellerStr);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		} else {
			// A seller kept by this instance or restored from saved state builds the list too.
			sellerInfoHttpHandler.sendEmptyMessage(1);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The list may not be built yet when the view goes, so only the dialog is closed.
		if (progressDialog != null) progressDialog.dismiss();
	}

	/**
	 * Shows a fresh non-cancelable loading dialog. When one is already open, the new one is shown
	 * before the old one is dismissed, so the field never points at a closed dialog. Locking on
	 * the class object serializes calls from every instance.
	 */
	private void _startProgress() {
		synchronized (getClass()) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(super.getActivity(), "设置", "努力加载中...", false, false);
			} else {
				ProgressDialog old = progressDialog;
				progressDialog = ProgressDialog.show(super.getActivity(), "设置", "努力加载中...", false, false);
				old.dismiss();
			}
		}
	}

	/**
	 * Binds the current rows to the list and closes the loading dialog, so settingContext must be
	 * non-null. The four keys map, in order, to the icon, title, description and arrow views of
	 * each row layout.
	 */
	private void _releaseProgress() {
		synchronized (getClass()) {
			SimpleAdapter adapter = new SimpleAdapter(super.getActivity(), settingContext.listData(),
					R.layout.listview_item_setting,
					new String[]{SettingContext.IMG, SettingContext.TITLE, SettingContext.DESC, SettingContext.RIGHT},
					new int[]{R.id.item_iv_granule, R.id.item_tv_title, R.id.item_tv_desc, R.id.item_iv_right});
			adapter.notifyDataSetChanged();
			lvSetting.setAdapter(adapter);
			if (progressDialog != null) progressDialog.dismiss();
		}
	}

	// 加载商家信息完毕回调
	private Handler sellerInfoHttpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen may have been left before the seller info arrived.
			if (getActivity() == null) return;
			// For what 1, msg.obj replaces the seller only when present. What 2 only shows a
			// toast. Any other value skips both and still rebuilds the list.
			switch (msg.what) {
				case 1:
					if (msg.obj != null) seller = (JSONObject) msg.obj;
					Log.i("##", "Get seller info success! -" + seller);
					break;
				case 2:
					Toast.makeText(SettingFragment.this.getActivity(), "加载失败,请稍后再试", Toast.LENGTH_SHORT).show();
					break;
			}
			// Every message rebuilds the list from scratch. Failure (2) still builds it with
			// whatever seller holds, which may be null: each read below then keeps its default.
			settingContext = new SettingContext();
			_startProgress();
			{
				// The service phone is passed both as the row description and as its tag.
				String service = PropertiesHelper.getInstance(SettingFragment.super.getActivity()).getServicePhone();
				Log.i("##", "load service phone:" + service);
				settingContext.saveLine(0, R.drawable.icon_services, "联系客服", service, true, service);
			}
			Log.i("##", "seller from cache:" + String.valueOf(seller));
			{
				// Empty defaults stay when seller is null or lacks a key, because each getString
				// is caught on its own.
				String recName = "", recPhone = "";
				try {
					recName = seller.getString("rec_name");
				} catch (Exception e) {
					Log.e("##", e.getMessage());
				}
				try {
					recPhone = seller.getString("rec_phone");
				} catch (Exception e) {
					Log.e("##", e.getMessage());
				}
				settingContext.saveLine(1, R.drawable.icon_manager, "联系市场经理", recName, true, recPhone);
			}
			{
				// The installed versionName fills the version row; if the package lookup fails,
				// the row is still added with an empty value.
				try {
					PackageInfo packageInfo = SettingFragment.super.getActivity().getPackageManager()
							.getPackageInfo(SettingFragment.super.getActivity().getPackageName(), 0);
					Log.i("##", "version name:" + packageInfo.versionName);
					settingContext.saveLine(2, R.drawable.icon_version, "版本", packageInfo.versionName, true, "version");
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("##", e.getMessage());
					e.printStackTrace();
					settingContext.saveLine(2, R.drawable.icon_version, "版本", "", true, "version");
				}
			}
			{
				// Header defaults are shown when the seller is null or lacks the name or phone
				// key.
				String name = "未设置商家名称";
				String tel = "-";
				Bitmap bitmap = null;
				try {
					String headImgUrl = seller.getString("head_img");
					// The avatar is fetched here on the handler's thread; on any failure the image
					// view keeps what it already showed.
					bitmap = new BitmapHelper(getActivity(), headImgUrl).getBitmap();
				} catch (Exception e) {
					Log.e("##", e.getMessage());
				}
				if (bitmap != null) ivHead.setImageBitmap(bitmap);
				try {
					name = seller.getString("name");
				} catch (Exception e) {
					Log.e("##", e.getMessage());
				}
				tvName.setText(name);
				try {
					tel = seller.getString("phone");
				} catch (Exception e) {
					Log.e("##", e.getMessage());
				}
				tvTel.setText(tel);
				settingContext.saveLine(5, R.drawable.icon_about, "关于", "", true, "about");
			}
			// This row is added after the header is filled; _releaseProgress then builds the
			// adapter from all the rows saved above.
			settingContext.saveLine(0, R.drawable.icon_repwd, "修改密码", null, true, "pwd");
			_releaseProgress();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_title:
				Intent accountIntent = new Intent(CommonConstants.ACTION_ACCOUNT);
				// String concatenation turns a null seller into the text "null" instead of
				// throwing.
				accountIntent.putExtra("seller", "" + seller);
				SettingFragment.this.startActivity(accountIntent);
				break;
			case R.id.btn_logout:
				// The alias is unbound only when the user confirms, in logoutClick.
				new AlertDialog.Builder(getActivity())
						.setTitle("退出")
						.setMessage("确定退出吗？")
						.setPositiveButton("确定", logoutClick)
						.setNegativeButton("取消", logoutClick)
						.create().show();
				break;
		}
	}

	private DialogInterface.OnClickListener logoutClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent loginIntent;
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Logout order: unbind the push alias, close all activities, cancel the
					// heartbeat alarm, clear the login flag, then open login.
					//解绑推送别名
					PushHelper.getInstance(SettingFragment.super.getActivity()).unbindAlias(seller);
					ActivityStack.finishAll();
					AlarmUtils.cancelHeart(SettingFragment.super.getActivity());
					StoreHelper.getInstance(SettingFragment.super.getActivity()).save(CommonConstants.IS_LOGIN, false);
					loginIntent = new Intent(CommonConstants.ACTION_LOGIN);
					SettingFragment.super.getActivity().startActivity(loginIntent);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel only closes the confirm dialog and leaves the session untouched.
					dialog.dismiss();
					break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("$$", "clicked row id in setting listview :" + id + ", position :" + position);
		Intent intent;
		Map<String, Object> line;
		switch (position) {
			case 0:
				intent = new Intent(CommonConstants.ACTION_RESET);
				startActivity(intent);
				break;
			case 1:
			case 2:
				line = settingContext.getLine(position);
				// The row tag is appended to "tel:", so ACTION_DIAL opens the dialer with the
				// number filled in but does not place the call. A null tag gives "tel:null".
				Uri uri = Uri.parse("tel:" + line.get(SettingContext.TAG));
				Intent it = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(it);
				break;
			case 3:
				// The dialog opened here is closed by versionHttpHandler, which calls
				// _releaseProgress for every result code.
				_startProgress();
				Thread versionHttp = new Thread(new VersionHttp(getActivity(), this));
				versionHttp.start();
				break;
			case 4:
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle("关于我们")
						.setMessage("自家铺子\r\n" + getString(R.string.company_name) + "\r\n" + getString(R.string.company_info))
						.create();
				dialog.show();
				break;
		}
	}

	/**
	 * Result codes: 0 means the fetch failed, 1 means the app is already latest, 2 offers a newer
	 * version, and 3 means the download or signature check failed. _releaseProgress runs first for
	 * every code, so it rebuilds the list from settingContext and closes the open dialog.
	 */
	private Handler versionHttpHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The screen may have been left before the version check ended.
			if (getActivity() == null) return;
			_releaseProgress();
			switch (msg.what) {
				case 0:
					Toast.makeText(SettingFragment.this.getActivity(), "获取版本信息失败！", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					new AlertDialog.Builder(SettingFragment.this.getActivity())
							.setTitle("更新")
							.setMessage("当前版本已经是最新")
							.show();
					break;
				case 2:
					new AlertDialog.Builder(SettingFragment.this.getActivity())
							.setTitle("版本更新")
							.setMessage("当前版本" + currentVersion + ".\n检测到新版本" + newVersion + "，是否下载更新？")
							.setNegativeButton("以后再说", versionClick)
							.setPositiveButton("马上更新", versionClick)
							.show();
					break;
				case 3:
					new AlertDialog.Builder(SettingFragment.this.getActivity())
							.setTitle("更新")
							.setMessage("下载失败")
							.setNegativeButton("知道了", null)
							.show();
					break;
			}
		}
	};
	/**
	 * Only the positive button starts a download; every button then closes the dialog.
	 */
	private DialogInterface.OnClickListener versionClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Replaces the shared progressDialog with a download dialog that
					// notifyProgress updates. It starts from the last value a previous download
					// reported, or zero.
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setTitle("下载中");
					progressDialog.setMessage("下载中，请稍后...");
					progressDialog.setProgress(downloadProgress);//设置进度条对话框的进度值
					progressDialog.setCancelable(false);//下载过程中不可取消
					progressDialog.show();
					// DownloadHttp gets this fragment as its DownloadProgress listener and the
					// fixed saveFileName as its target.
					Thread downThread = new Thread(new DownloadHttp(getActivity(), downloadUrl, saveFileName, SettingFragment.this));
					downThread.start();
					break;
			}
			dialog.dismiss();
		}
	};

	/**
	 * Compares the server's versionCode with the installed one. Equal codes post 1. Different
	 * codes store the names and URL and post 2. A false result, or any exception such as a missing
	 * or non-Integer versionCode failing the cast, posts 0. For example, server 12 against
	 * installed 11 posts 2, and so does server 10 against 11, since only inequality is tested.
	 */
	@Override
	public void afterFetchVersion(boolean result, Map<String, Object> info) {
		if (!result) {
			versionHttpHandler.sendEmptyMessage(0);
		} else {
			try {
				PackageInfo packageInfo = super.getActivity().getPackageManager()
						.getPackageInfo(super.getActivity().getPackageName(), 0);
				Log.i("##", "检查更新-服务器反馈：" + result + ",info:" + info + ",当前软件版本："
						+ packageInfo.versionCode);
				// 检查更新之后，versionCode 一样
				if ((Integer) info.get("versionCode") == packageInfo.versionCode) {
					versionHttpHandler.sendEmptyMessage(1);
					Log.i("##", "没有要更新的版本");
				} else {
					currentVersion = packageInfo.versionName;
					newVersion = info.get("versionName");
					if ((Integer) info.get("versionCode") != packageInfo.versionCode) {
						// Concatenating with "" turns a missing URL into the text "null".
						downloadUrl = "" + info.get("downloadUrl");
						versionHttpHandler.sendEmptyMessage(2);
					}
				}
			} catch (Exception e) {
				Log.i("##", "更新失败");
				e.printStackTrace();
				versionHttpHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * 安装新版本应用
	 */
	protected void installApk() {
		// Does nothing when the file is absent. When its signature differs, the file is deleted
		// and code 3 is posted. Otherwise the system installer is opened on the file and this
		// process is then ended.
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		if (!hasOwnSignature(apkfile)) {
			Log.w("##", "安装包签名与当前应用不一致");
			apkfile.delete();
			versionHttpHandler.sendEmptyMessage(3);
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
		// The installer runs as a separate activity, so ending this process right after starting
		// it leaves the installer open.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean hasOwnSignature(File apkfile) {
		try {
			// Accepts the archive only if it parses, has this app's package name, carries at least
			// one signature, and has a signature array equal, element by element and in order, to
			// the installed one. Any exception counts as a mismatch.
			PackageManager pm = getActivity().getPackageManager();
			String packageName = getActivity().getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (archive == null || !packageName.equals(archive.packageName)) return false;
			Signature[] archiveSignatures = archive.signatures;
			Signature[] installedSignatures = installed.signatures;
			return archiveSignatures != null && archiveSignatures.length > 0
					&& Arrays.equals(archiveSignatures, installedSignatures);
		} catch (Exception e) {
			Log.e("##", "" + e.getMessage());
			return false;
		}
	}

	// <editor-fold desc="文件下载">
	private int downloadProgress;

	/**
	 * Only stores the value; notifyProgress pushes it to the dialog, so the downloader calls this
	 * first.
	 */
	@Override
	public void setDownloadProgress(int progress) {
		this.downloadProgress = progress;
	}

	@Override
	public void notifyProgress() {
		Log.i("##", "通知当前进度:" + downloadProgress);
		progressDialog.setProgress(downloadProgress);
	}

	/**
	 * A true result installs the file at saveFileName; a false result posts code 3 through
	 * versionHttpHandler so the failure dialog shows.
	 */
	@Override
	public void notifyOver(boolean result) {
		if (result) {
			installApk();
		} else {
			versionHttpHandler.sendEmptyMessage(3);
		}
	}
// </editor-fold>
}
