/*
 * Shows a message in an untitled custom dialog with one OK button. Pressing OK dismisses the
 * dialog and, when a result is required, ends the owning activity in one of three ways. The
 * constructor flags choose the way: hand the message to the key injection screen, just finish, or
 * return an intent from the login screen.
 */
package garteto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fingpay.microatmsdk.MATMKeyInjectionScreen;
import com.fingpay.microatmsdk.MicroAtmLoginScreen;
import com.fingpay.microatmsdk.R;
import com.fingpay.microatmsdk.utils.Utils;

public final class ResultDialog
	  extends Dialog
	{
	  private boolean closeOnOk;
	  private boolean keyInjectionMode;
	  private TextView messageView;
	  private String message;
	  private Button okButton;
	  private boolean resultRequired;
	  Activity activity;
	  
	  public ResultDialog(Activity activity, String message, boolean resultRequired, boolean keyInjectionMode, boolean closeOnOk)
	  {
	    super(activity, R.style.CustomAlertDialog);
	    this.activity = activity;
	    this.message = message;
	    this.resultRequired = resultRequired;
	    this.keyInjectionMode = keyInjectionMode;
	    this.closeOnOk = closeOnOk;
	  }
	  
	  @Override
	  protected final void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    // The dialog has no title bar; that has to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.fingpay_custom_dialog);
	    this.messageView = findViewById(R.id.tv_message_fingpay);
	    this.messageView.setText(this.message);
	    this.okButton = findViewById(R.id.btn_ok_fingpay);
	    // With resultRequired false, OK only dismisses the dialog.
	    this.okButton.setOnClickListener(new View.OnClickListener()
	    {
	      public final void onClick(View view)
	      {
	        ResultDialog.this.dismiss();
	        if (ResultDialog.this.resultRequired)
	        {
	          // Key injection mode wins over closeOnOk when both are set.
	          if (ResultDialog.this.keyInjectionMode)
	          {
	            // The cast requires the activity to be this screen type; the null check below
	            // covers only a null activity.
	            MATMKeyInjectionScreen keyInjectionScreen = (MATMKeyInjectionScreen)ResultDialog.this.activity;
	            if (keyInjectionScreen != null) {
	              keyInjectionScreen.finishWithResult(ResultDialog.this.message);
	            }
	          }
	          else if (ResultDialog.this.closeOnOk)
	          {
	            ResultDialog.this.activity.finish();
	          }
	          else
	          {
	            // The same cast rule applies here, for the login screen.
	            MicroAtmLoginScreen loginScreen = (MicroAtmLoginScreen)ResultDialog.this.activity;
	            if (loginScreen != null)
	            {
	              Intent intent = new Intent();
	              Utils.logDebug();
	              // TRANS_STATUS is always false. The result code depends only on the message: a
	              // non-blank message gives RESULT_OK, and a blank one gives RESULT_CANCELED.
	              intent.putExtra("TRANS_STATUS", false);
	              Utils.logDebug();
	              intent.putExtra("MESSAGE", ResultDialog.this.message);
	              Utils.logDebug();
	              intent.putExtra("TXN_ID", loginScreen.txnId);
	              Utils.logDebug();
	              if (Utils.isNotBlank(ResultDialog.this.message)) {
	                loginScreen.setResult(Activity.RESULT_OK, intent);
	              } else {
	                loginScreen.setResult(Activity.RESULT_CANCELED, intent);
	              }
	              loginScreen.finish();
	            }
	          }
	        }
	      }
	    });
	  }
}
