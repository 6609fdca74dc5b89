/*
 * Shows an error dialog whose title, message and button text are looked up by resource name in the
 * host app's package; pressing the button posts a result message to a new Noah.NoahResultHandler.
 */
package jp.synotia.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.LinearLayout;

class NoahWidgetView extends LinearLayout {

	private static NoahWidgetView instance = null;
	private static String errorMessageKey = "err_message";
	
	protected NoahWidgetView() {
		super(null);
	}
	
	/**
	 * Needs an attached activity when its dialog is built, since the resource lookups and the
	 * builder both use getActivity().
	 */
	public static class WidgetErrDialogFragment extends DialogFragment {
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	// The host app must define these three strings; getIdentifier returns 0 for a missing
	    	// name.
	    	int titleId =
	    			this.getResources().getIdentifier("jp_synotia_sdk_widget_err_title", "string", this.getActivity().getPackageName());
	    	int messageId =
					this.getResources().getIdentifier("jp_synotia_sdk_widget_err_message", "string", this.getActivity().getPackageName());
	    	int okButtonId =
					this.getResources().getIdentifier("jp_synotia_sdk_widget_err_ok_button", "string", this.getActivity().getPackageName());
			
			// ダイアログを生成して返す
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	        builder.setTitle(titleId)
	        		.setMessage(messageId)
	        		.setPositiveButton(okButtonId,
	        				// クリック時の動作
	        		        new DialogInterface.OnClickListener() {
	        		            @Override
	        		            public void onClick(DialogInterface dialog, int id) {
	        		            	// 選択後、アプリへ返値
	        		                Message msg = new Message();
	        		                // The message carries code 15, with result 901 and an empty
	        		                // link in its bundle, and each click creates a new handler.
	        		                msg.what = 15;
	        		                Bundle data = new Bundle();
	        		                data.putInt("result", 901);
	        		                data.putString("link", "");
	        		                msg.setData(data);
	        		                new Noah.NoahResultHandler().sendMessage(msg);
	        		                return;
	        		            }
	        		        }
	        		);
	        return builder.create();
	    }
		
	}

}
