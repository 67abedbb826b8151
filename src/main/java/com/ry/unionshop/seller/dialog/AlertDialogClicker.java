/*
 * Answers a page's JsResult when a dialog button is pressed: for an alert any button confirms; for
 * a confirm the positive button confirms, the negative cancels, and other buttons leave it
 * unanswered.
 */
package com.ry.unionshop.seller.dialog;

import android.content.DialogInterface;
import android.webkit.JsResult;

import java.util.HashMap;
import java.util.Map;

public class AlertDialogClicker implements DialogInterface.OnClickListener {
	public static final int DIALOG_ALERT = 1;
	public static final int DIALOG_CONFIRM = 2;
	private JsResult result;
	private int dialogWhich;
	private Map<String,Object> args = new HashMap<String, Object>();

	/**
	 * Rejects a null result at once, so onClick always has a result to answer.
	 */
	public AlertDialogClicker(int dialogWhich,JsResult result) { 
		if(result == null){
			throw new NullPointerException("Result mustn't be null!!!!!");
		}
		this.result = result;
		this.dialogWhich = dialogWhich;
	}
	

	public AlertDialogClicker addArg(String key,Object value){
		this.args.put(key, value);
		return this;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (this.dialogWhich) {
		case DIALOG_ALERT:
			if (result != null) {
				result.confirm();
			}
			break;
		case DIALOG_CONFIRM:
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (result != null) {
					result.confirm();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				if (result != null) {
					result.cancel();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

}
