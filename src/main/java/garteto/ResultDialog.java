package garteto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fingpay.microatmsdk.MATMKeyInjectionScreen;
import com.fingpay.microatmsdk.MicroAtmLoginScreen;
import com.fingpay.microatmsdk.R;
import com.fingpay.microatmsdk.utils.Utils;

/**
 * Shows one message with an OK button. The three flags decide what OK does to the owning activity.
 */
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
	  
	  public ResultDialog(Activity paramActivity, String paramString, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
	  {
	    super(paramActivity, R.style.CustomAlertDialog);
	    this.activity = paramActivity;
	    this.message = paramString;
	    this.resultRequired = paramBoolean1;
	    this.keyInjectionMode = paramBoolean2;
	    this.closeOnOk = paramBoolean3;
	  }
	  
	  @Override
	  protected final void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView.
	    requestWindowFeature(1);
	    setContentView(R.layout.fingpay_custom_dialog);
	    this.messageView = ((TextView)findViewById(R.id.tv_message_fingpay));
	    this.messageView.setText(this.message);
	    this.okButton = ((Button)findViewById(R.id.btn_ok_fingpay));
	    this.okButton.setOnClickListener(new View.OnClickListener()
	    {
	      public final void onClick(View paramView)
	      {
	        // The dialog is always dismissed. Without resultRequired, that is all OK does.
	        ResultDialog.this.dismiss();
	        if (ResultDialog.this.resultRequired)
	        {
	          Object localObject;
	          // keyInjectionMode takes precedence over closeOnOk. In this mode the activity must
	          // be a MATMKeyInjectionScreen, or the cast throws.
	          if (ResultDialog.this.keyInjectionMode)
	          {
	            localObject = (MATMKeyInjectionScreen)ResultDialog.this.activity;
	            if (localObject != null) {
	              ((MATMKeyInjectionScreen)localObject).finishWithResult(ResultDialog.this.message);
	            }
	          }
	          else if (ResultDialog.this.closeOnOk)
	          {
	            // The activity finishes without any result being set.
	            ResultDialog.this.activity.finish();
	          }
	          else
	          {
	            // In the remaining case the activity must be a MicroAtmLoginScreen.
	            localObject = (MicroAtmLoginScreen)ResultDialog.this.activity;
	            if (localObject != null)
	            {
	              boolean bool;
	              String str = ResultDialog.this.message;
	              Intent localIntent = new Intent();
	              Utils.logDebug();
	              // TRANS_STATUS is always false here. The result code is RESULT_OK (-1) when the
	              // message is non-blank and RESULT_CANCELED (0) otherwise.
	              localIntent.putExtra("TRANS_STATUS", false);
	              Utils.logDebug();
	              localIntent.putExtra("MESSAGE", str);
	              Utils.logDebug();
	              localIntent.putExtra("TXN_ID", ((MicroAtmLoginScreen)localObject).txnId);
	              new StringBuilder("TXN ID :").append(((MicroAtmLoginScreen)localObject).txnId);
	              Utils.logDebug();
	              bool = Utils.isNotBlank(str);
	              if (bool) {
	                ((MicroAtmLoginScreen)localObject).setResult(-1, localIntent);
	              } else {
	                ((MicroAtmLoginScreen)localObject).setResult(0, localIntent);
	              }
	              ((MicroAtmLoginScreen)localObject).finish();
	            }
	          }
	        }
	      }
	    });
	  }
}
