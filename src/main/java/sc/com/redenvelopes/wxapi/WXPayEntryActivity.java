/*
 * Receives payment results from the SDK and, when a payment did not succeed, asks the server to
 * cancel the prepaid order. onCreate and onNewIntent both hand their intent to WxConstants.api,
 * which calls back into onResp; if onCreate's intent is not handled, the screen closes at once. On
 * success onResp closes the screen immediately. Otherwise the screen closes only after the cancel
 * request succeeds, so it stays open long enough to show the result dialog.
 */
package sc.com.redenvelopes.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(WxConstants.api == null) {
			WxConstants.api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID"); 
			WxConstants.api.registerApp("YOUR_WX_APP_ID"); 
		}
		// A false result means the SDK dispatched nothing, so there is no callback to wait for.
		boolean res = WxConstants.api.handleIntent(getIntent(), this);
		if(!res){
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes later getIntent calls return the newest intent rather than the launch
		// one.
		setIntent(intent);
        WxConstants.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
        Toast.makeText(this , req.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResp(BaseResp resp) {
		
		PayResp pr = (PayResp)resp;
		// 0 is the SDK's success code; any other value, a user cancel included, takes the cancel
		// path.
		if(resp.errCode != 0){
			// 支付未成功时通知服务端取消该笔预支付订单
			String url = ScGlobal.basePath + "city/buyInfo/cancelPay";
			RequestParams params = new RequestParams();
			params.put("prepayid", pr.prepayId);
			HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
				@Override
				public void onSuccess(String res) {
					// The screen closes only when the server replies with success; if the request
					// fails, it stays open.
					WXPayEntryActivity.this.finish();
				}
			}, false);
			client.post(url, params);
		}else{
			finish();
		}
		
		// A finishing screen can show no dialog.
		if(resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX && !isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("呵呵"+resp.errCode);
			builder.show();
		}
	}
}
