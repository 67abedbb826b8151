/*
 * Drives a two-choice image source dialog for an ImageTakable: tapping a list item only records
 * its position, the positive button then starts the camera for position 0 or the gallery for
 * position 1, and the negative button answers the page with null.
 */
package com.ry.unionshop.seller.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

public class ImageDialogClicker implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private final ImageTakable imageTakable;
	private int clicked = 0;

	public ImageDialogClicker(ImageTakable input) {
		this.imageTakable = input;
	}

	public int getClicked() {
		return this.clicked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.i("##", "which to click:" + which);
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE: //选择完成
			if (this.clicked == 0) {
				this.imageTakable.fromCamera();
			} else if (this.clicked == 1) {
				this.imageTakable.fromGallery();
			} else {
				Log.e("##", "No way to selected!!");
			}
			break;
		case AlertDialog.BUTTON_NEGATIVE ://取消
			dialog.dismiss();
			this.imageTakable.endUploadMsg(null);
			break;
		default://选择参数
			// List item taps arrive with which 0 or 1, while the buttons arrive as the negative
			// BUTTON_ constants above; clicked starts at 0 to match the item preselected in
			// supplyDialog.
			this.clicked = which;
			break;
		}
	}

	/**
	 * The back key or a tap outside the dialog cancels it, and the page is answered with null as
	 * for the cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		this.imageTakable.endUploadMsg(null);
	}

	public AlertDialog supplyDialog(Context context) {
		return new AlertDialog.Builder(context).setTitle("选择图片")
				.setSingleChoiceItems(new String[] { "照相机", "图库" }, 0, this)
				.setPositiveButton("确定", this)
				.setNegativeButton("取消", this).setOnCancelListener(this).create();
	}

	public interface ImageTakable {

		public void fromCamera();

		public void fromGallery();

		public void endUploadMsg(Uri[] result);
	}

}
