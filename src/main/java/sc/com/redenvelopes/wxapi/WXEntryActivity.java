/*
 * Receives the SDK's callback after a login or payment request, first creating and registering the
 * shared WxConstants.api if it is not yet set. On a successful SendAuth response, onResp stores
 * the login code and the loginRes flag in WxConstants for other code to read. It then closes the
 * screen whatever the response type.
 */
package sc.com.redenvelopes.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import sc.com.common.conf.WxConstants;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// api is static state shared with the pay entry screen; whichever screen runs first
		// creates it.
		if(WxConstants.api == null) {
			WxConstants.api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID"); 
			WxConstants.api.registerApp("YOUR_WX_APP_ID"); 
		}
		// Hands the launch intent to the SDK, which calls back onReq or onResp on this object.
		WxConstants.api.handleIntent(getIntent(), this);
	}

	/**
	 * Requests that arrive here are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH){
				switch (resp.errCode) { 
				case BaseResp.ErrCode.ERR_OK:
					  if (resp instanceof SendAuth.Resp) {   
						  SendAuth.Resp newResp=(SendAuth.Resp)resp; 

						  // Both values are set only on ERR_OK, so a failed or cancelled login
						  // leaves them as they were.
						  WxConstants.loginRes = true;
						  WxConstants.code = newResp.code;
					  }
					  break;
				}
		}else if(resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX){
			new AlertDialog.Builder(this).setTitle("支付完成");
			  
		}
		finish();
	}

}
