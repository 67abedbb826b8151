/*
 * Hosts a web page in a WebView and bridges it to native Android features; subclasses supply only
 * the start URL and the loading dialog title. onCreateView configures the WebView, shows a
 * blocking progress dialog and loads the URL; the dialog goes away when a page finishes, when a
 * script reports an Uncaught ReferenceError, or when the view is destroyed. A page file input
 * opens the image source dialog, then the camera or gallery, then a crop activity, and
 * onActivityResult hands the final Uri to the registered callback through endUploadMsg. cameraPath
 * carries the file between these steps.
 */
package com.ry.unionshop.seller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;
import android.widget.Toast;

import com.ry.unionshop.seller.activity.BaseActivity;
import com.ry.unionshop.seller.common.utils.FileUtils;
import com.ry.unionshop.seller.common.utils.PropertiesHelper;
import com.ry.unionshop.seller.dialog.AlertDialogClicker;
import com.ry.unionshop.seller.dialog.ImageDialogClicker;

import java.io.File;
import java.io.IOException;

abstract public class BaseWebViewFragment extends WebViewFragment implements View.OnKeyListener, ImageDialogClicker.ImageTakable, BackableWebViewContainer {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * camera, gallery and crop results apart.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;
    private WebView wv;
    /**
     * endUploadMsg answers uploadMsg if set, else filePathCallback, and then clears both.
     */
    private ValueCallback<Uri> uploadMsg; //openFileChooser 的回调
    private ValueCallback<Uri[]> filePathCallback; //onShowFileChooser 的回调
    private ProgressDialog dialog;
    private Bitmap bitmap;
    /**
     * File path shared by the image steps: set to the camera or crop output by _wrapImageOutput,
     * briefly to the gallery file's real path, read when the crop returns no Uri, and cleared by
     * endUploadMsg.
     */
    private String cameraPath;
    /**
     * Crop aspect ratio and output size, read from PropertiesHelper in onCreateView and passed on
     * by _crop.
     */
    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;

    public BaseWebViewFragment() {
        super();
    }

    /**
     * Keeps cameraPath across recreation, since the fragment may be rebuilt while the camera or
     * crop activity is in front, and that result is then read from this path.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.cameraPath !=null)
            outState.putString("cameraPath",this.cameraPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("##","加载 BaseWebViewFragment 调用 onCreateView()");
        this.aspectX = PropertiesHelper.getInstance(getActivity()).getAspectX();
        this.aspectY = PropertiesHelper.getInstance(getActivity()).getAspectY();
        this.outputX = PropertiesHelper.getInstance(getActivity()).getOutputX();
        this.outputY = PropertiesHelper.getInstance(getActivity()).getOutputY();
        // Restores the saved path only when none is set yet, so a path already chosen by this
        // instance is not replaced.
        if(savedInstanceState != null && this.cameraPath == null){
            this.cameraPath = savedInstanceState.getString("cameraPath");
        }
        // The WebView comes from WebViewFragment; the key listener routes the back key to onKey.
        this.wv = (WebView) super.onCreateView(inflater, container, savedInstanceState);
        this.wv.setOnKeyListener(this);

        this.wv.getSettings().setJavaScriptEnabled(true);
        this.wv.getSettings().setDomStorageEnabled(true);
        this.wv.getSettings().setBuiltInZoomControls(false); //设置是否支持缩放
        this.wv.getSettings().setAllowContentAccess(true);
        this.wv.requestFocusFromTouch();
        // Progress dialog that cannot be cancelled by the user; onPageFinished, a ReferenceError
        // console message or onDestroyView dismisses it.
        this.dialog = ProgressDialog.show(getActivity(), this.getLoadingTitle(), "努力加载中....", false, false);
        this.wv.setWebViewClient(new _BaseWebViewClient());
        this.wv.setWebChromeClient(new _BaseWebChromeClient());
        this.wv.getSettings().setDefaultTextEncodingName("utf-8");
        Log.i("##","cookie manager stored cookies : " +  CookieManager.getInstance().getCookie(PropertiesHelper.getInstance(getActivity()).getBaseUri()));
        // 同步 cookie
        CookieSyncManager syncManager = CookieSyncManager.createInstance(getActivity());
        syncManager.sync();
        StringBuffer loadUrl = new StringBuffer();
        // The start URL is whatever the subclass returns from getLoadUrl.
        _wrapLoadUrl(loadUrl);
        this.wv.loadUrl(loadUrl.toString());
        return this.wv;
    }

    public void onStart() {
        Log.i("##", "加载 BaseWebViewFragment 调用 onStart(),this.wv:" + this.wv + ",super.getWebView():" + super.getWebView());
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i("##", "加载 BaseWebViewFragment 调用 onResume()");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the progress dialog from staying on screen once the web view is gone.
        if(this.dialog != null){
            this.dialog.dismiss();
        }
    }

    @Override
    public void fromGallery() {
        // Lets the user pick any image; the chosen Uri returns in the intent data under
        // PHOTO_REQUEST_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }

    @Override
    public void fromCamera() {
        // The camera writes the photo to the file chosen by _wrapImageOutput, and onActivityResult
        // reads it through cameraPath rather than from the returned intent.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        _wrapImageOutput(cameraIntent); //需要有SD卡支持。
        startActivityForResult(cameraIntent, PHOTO_REQUEST_CAMERA);
    }

    @Override
    public void endUploadMsg(Uri[] result) {
        Log.i("##", "向页面发送文件结果数据,this.uploadMsg:" + this.uploadMsg + ",this.filePathCallback:" + this.filePathCallback);
        if (this.uploadMsg != null) {
            this.uploadMsg.onReceiveValue(result == null ? null : result[0]);
        } else if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(result);
        }
        this.filePathCallback = null;
        this.uploadMsg = null;
        this.cameraPath = null;
    }

    /**
     * Picks a new output file in a folder under the public DCIM directory, named by the current
     * time in milliseconds, for example 1500000000000.jpg, stores its path in cameraPath and puts
     * its file Uri in EXTRA_OUTPUT. Each call replaces cameraPath, so after _crop it names the
     * crop output, not the source image.
     */
    private void _wrapImageOutput(Intent intent) {
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "unionshop");
        cameraDataDir.mkdirs();
        String cameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        this.cameraPath = cameraFilePath;
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
    }

    /**
     * Finishes the image steps: a camera or gallery result goes on to _crop, and the crop result
     * becomes the Uri array passed to endUploadMsg. Every branch ends in either a new crop request
     * or a call to endUploadMsg, so the page's callback gets its answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] values = null;
        Log.i("##", " 拍照后回调 onActivityResult(): resultCode:"+resultCode+",data:"+data+",requestCode:"+requestCode);
        // Any result other than RESULT_OK, such as backing out of the camera, answers the page
        // with null.
        if (resultCode != Activity.RESULT_OK) {
            endUploadMsg(null);
        } else {
            switch (requestCode) {
                case PHOTO_REQUEST_CAMERA:
                    //相机拍照后，上传图片
                    Log.i("##", "加载相机照相后的图片:" + this.cameraPath + ",data:" + data);
                    // _isCrop returns true, so the photo at cameraPath is cropped; the catch is
                    // required because _isCrop declares IOException.
                    try {
                        //进行裁剪
                        if (_isCrop()) {
                            _crop(Uri.fromFile(new File(this.cameraPath)));
                        } else { //不进行裁剪
                            endUploadMsg(values);
                        }
                    } catch (IOException ex) {
                        Log.e("##", "从相机加载图片失败!!! " + ex.getMessage());
                        Toast.makeText(getActivity(), "从相机加载图片失败", Toast.LENGTH_SHORT).show();
                        endUploadMsg(null);
                    }
                    break;
                case PHOTO_REQUEST_GALLERY:
                     /* 从图库加载图片*/
                    if (data == null) {
                        Log.e("##", "读取图库数据为空 !!");
                        endUploadMsg(null);
                        return;
                    }
                    values = new Uri[]{data.getData()};
                    // This real path is only logged: _crop calls _wrapImageOutput, which replaces
                    // cameraPath with the crop output file.
                    this.cameraPath = FileUtils.getRealFilePath(getActivity(), values[0]);
                    Log.i("##", "图库加载图片,cameraPath:" + this.cameraPath);
                    try {
                        //进行裁剪
                        if (_isCrop()) {
                            _crop(values[0]);
                        } else { //不进行裁剪
                            endUploadMsg(values);
                        }
                    } catch (IOException ex) {
                        Log.e("##", "从图库加载图片失败!!! " + ex.getMessage());
                        Toast.makeText(getActivity(), "从图库加载图片失败", Toast.LENGTH_SHORT).show();
                        endUploadMsg(null);
                    }
                    break;
                case PHOTO_REQUEST_CUT:
                    // The crop activity may return its Uri in clip data, in the data string, or
                    // not at all. The data string wins, since it is read last: two clip items and
                    // no data string give two Uris, while adding a data string gives just that
                    // one.
                    if (data != null) {
                        //返回数据有多种方式,所以这里需要多出组合.取出正确的值.
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        Log.i("##", "图片剪切,dataString-"+dataString + ",clipData-"+clipData);
                        if (clipData != null) { // 针对多图
                            values= new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                values[i] = uri;
                            }
                        }
                        if (dataString != null) {
                            values = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    // With no Uri returned, the page gets the crop output file that
                    // _wrapImageOutput named in cameraPath.
                    if (values == null || values.length  == 0) {
                        /* 设置加载出图片*/
                        Log.i("##", "图片剪切，cut pic:" + this.cameraPath + ",data.getParcelableExtra('data'):" + (data != null ? String.valueOf(data.getParcelableExtra("data")) : null));
                        Uri value = Uri.fromFile(new File(this.cameraPath));
                        Log.i("##", "图片剪切，uri path:" + value.getPath() + ",uri:" + value + ",schema:" + value.getScheme());
                        values = new Uri[]{value};
                    }
                    endUploadMsg(values);
                    break;
                default:
                    // An unknown request code clears the state and answers the page with null.
                    this.uploadMsg = null;
                    this.cameraPath = null;
                    Toast.makeText(getActivity(), "default - requestCode:" + requestCode, Toast.LENGTH_SHORT).show();
                    endUploadMsg(null);
                    break;
            }

        }
    }

    /**
     * Returns true, so both camera and gallery images go through _crop.
     */
    private boolean _isCrop() throws IOException {
        return true;
    }

    /**
     * Sends the image to the system crop action with the configured aspect ratio and output size,
     * as JPEG without face detection. With return-data false the crop is written to the file set
     * by _wrapImageOutput, and the result comes back under PHOTO_REQUEST_CUT.
     */
    private void _crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", this.aspectX);
        intent.putExtra("aspectY", this.aspectY);

        intent.putExtra("scale", true);
        intent.putExtra("outputX", this.outputX);
        intent.putExtra("outputY", this.outputY);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);

        _wrapImageOutput(intent);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Title of the loading dialog shown by onCreateView.
     */
    abstract public String getLoadingTitle();

    /**
     * Start URL loaded by onCreateView and compared in onPageFinished to decide on the up arrow.
     */
    abstract public String getLoadUrl();

    private void _wrapLoadUrl(StringBuffer loadUrl){
        loadUrl.append(getLoadUrl());
    }

    private class _BaseWebViewClient extends WebViewClient {
        @Override //不跳出新的界面
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("##", "loading method : onPageFinished()");
            super.onPageFinished(view, url);
            BaseActivity activity = (BaseActivity) BaseWebViewFragment.this.getActivity();
            ActionBar bar = activity.getSupportActionBar();
            Log.i("##", "Action Bar in page finished:" + bar);
            if (bar != null) {
                String oriUrl = wv.getOriginalUrl();
                Log.i("##", "load original Url finished : " + oriUrl);
                if (oriUrl != null && !oriUrl.equals(getLoadUrl())) {
                    bar.setDisplayHomeAsUpEnabled(true);
                } else {
                    bar.setDisplayHomeAsUpEnabled(false);
                }
            }
            Log.i("##", "webview-fragment 加载框去除:" + dialog);
            synchronized (dialog){
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    private class _BaseWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // A console message containing Uncaught ReferenceError, such as from a back() the page
            // does not define, also dismisses the loading dialog that back() shows before calling
            // the page.
            if (consoleMessage.message().contains("Uncaught ReferenceError")) {
                synchronized (dialog){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton("知道了", new AlertDialogClicker(AlertDialogClicker.DIALOG_ALERT,result))
                    .setCancelable(false)
                    .create()
                    .show();
            return true; // 已处理完
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            AlertDialogClicker confirmClick = new AlertDialogClicker(AlertDialogClicker.DIALOG_CONFIRM, result);
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton("确定", confirmClick)
                    .setNegativeButton("取消", confirmClick)
                    .setCancelable(false)
                    .show();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title){
            Log.i("##", "loading method : onReceivedTitle()");
            BaseActivity activity = (BaseActivity) BaseWebViewFragment.this.getActivity();
            activity.setTitle(title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i("##", "webView 加载 file, 调用 onShowFileChooser() ! For Android 5.1 ");
            BaseWebViewFragment.this.filePathCallback = filePathCallback;
            openFileChooser(null);
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.i("##", "webView 加载 file, 调用 openFileChooser() ! For Android > 4.1.1 ");
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.i("##", "webView 加载 file, 调用 openFileChooser() ! For Android 3.0+ [uploadMsg,acceptType]");
            openFileChooser(uploadMsg);
        }

        /**
         * Stores the callback and shows the image source dialog, with this fragment receiving the
         * camera, gallery or cancel choice.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.i("##", "webView 加载 file, 调用 openFileChooser() ! For Android 3.0+ [uploadMsg]");
            BaseWebViewFragment.this.uploadMsg = uploadMsg;
            ImageDialogClicker clicker = new ImageDialogClicker(BaseWebViewFragment.this);
            clicker.supplyDialog(getActivity()).show();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean preventDefault = false;
        Log.i("##", "user press key:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            back();
            preventDefault = true;
        }
        return preventDefault;
    }

    @Override
    public void back() {
        this.dialog = ProgressDialog.show(getActivity(), "返回", "努力加载中...", true, false);
        Log.i("##", "webview 返回 ");
        this.wv.loadUrl("javascript:back();");
    }

    /**
     * Reloads the current page, not the start URL.
     */
    public void reload(){
        this.wv.reload();
    }
}
