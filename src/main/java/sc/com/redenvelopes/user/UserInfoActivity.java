/*
 * Shows the saved member's nickname, avatar and phone, and sends this screen's click handlers on
 * to other screens. onCreate binds the three views and then calls loadUserInfo. That method parses
 * the JSON saved under "scuser" into user and starts a background thread that downloads the avatar
 * with getURLimage and posts it to handle as a what-0 message. It then calls loadPhone, which
 * posts the member's scid to the server and fills the phone view from the reply. handle sets the
 * bitmap on the main thread, because the download blocks on network I/O.
 */
package sc.com.redenvelopes.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.city.MyCityActivity;
import sc.com.redenvelopes.model.Memeber;

/**
 * Shows the member saved under "scuser". redListClick and inviteClick read user, so they do
 * nothing when loadUserInfo found no saved member.
 */
public class UserInfoActivity extends Activity {
	
	/**
	 * Null until loadUserInfo parses a saved member; loadPhone and the avatar thread read it and
	 * must only run after it is set.
	 */
	Memeber user;
	
	TextView nickName;
	TextView phone;
    ImageView headImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		
		headImg = (ImageView) findViewById(R.id.headImg);
		nickName = (TextView) findViewById(R.id.nickName);
		phone = (TextView) findViewById(R.id.phone);
		
		// The views must be bound before this call, because loadUserInfo writes to nickName at
		// once and to headImg and phone later.
		loadUserInfo();
	}
	
	public void loadUserInfo(){
		String userStr = SPUtils.get(this, "scuser", "").toString();
		// With no saved member nothing is loaded, and the views keep whatever the layout gives
		// them.
		if(!StrUtil.isNullOrEmpty(userStr)){
			Gson gson = new Gson();
			this.user = gson.fromJson(userStr,Memeber.class);
			nickName.setText(this.user.getNickname());
			// 在后台线程下载头像，再交给 handle 显示
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bmp = getURLimage(UserInfoActivity.this.user.getHeadimgurl());
					Message msg = new Message();
					// 0 is the only what value that handle acts on.
					msg.what = 0;
					msg.obj = bmp;
					handle.sendMessage(msg);
				}
			}).start();
			// This runs on the calling thread while the avatar thread may still be working, so the
			// two results can arrive in either order.
			loadPhone();
		}
	}
	
	public void loadPhone(){
		String url = ScGlobal.basePath + "bag/memeber/getBags";
		RequestParams params = new RequestParams();
		params.put("userid", user.getScid());
		HttpCilentUtil client = new HttpCilentUtil(this, new HttpClientRes() {
			@Override
			public void onSuccess(String res) {
				Gson gson = new Gson();
				 // The reply is read as a flat JSON object of string values, and only its phone
				 // key is used.
				 Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {}.getType());
				 String phoneStr = map.get("phone");
				 // A missing or empty phone leaves the view unchanged.
				 if(!StrUtil.isNullOrEmpty(phoneStr)){
					 phone.setText(phoneStr);
				 }
			}
		}, false);
		client.post(url, params);
	}
	
	//通过网络URL加载图片
	public Bitmap getURLimage(String url) {
		// Stays null if any step throws or the stream cannot be decoded as an image, and handle
		// then passes that null on to headImg.
		Bitmap bmp = null;
		try {
			URL myurl = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
			conn.setConnectTimeout(6000);//设置超时时间为6000毫秒
			conn.setDoInput(true);
			conn.setUseCaches(false);//不缓存本地
			conn.connect();
			InputStream is = conn.getInputStream();//得到网络返回的输入流
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * handleMessage runs there and may touch headImg.
	 */
	private Handler handle = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				System.out.println("111");
				Bitmap bmp = (Bitmap) msg.obj;

				headImg.setImageBitmap(bmp);
				break;

			default:
				break;
			}
		};
	};
	
	public void backClick(View view){
		this.finish();
	}
	
	public void redListClick(View view){
		if(user == null){
			return;
		}
		Intent intent = new Intent(this,BagListActivity.class);
		intent.putExtra("userid", user.getScid());
		startActivity(intent);
	}
	
	public void cityClick(View view){
		Intent intent = new Intent(this,MyCityActivity.class);
		startActivity(intent);
	}
	
	public void serviceClick(View view){
		// The boolean from joinQQGroup is ignored, so a failed launch shows nothing.
		joinQQGroup("YOUR_QQ_GROUP_KEY");
	}
	
	public void aboutUsClick(View view){
		// aboutUsClick and inviteClick open ServiceActivity the same way and differ only in the
		// title and url extras.
		String url = ScGlobal.basePath +"wechat/bigContent?scid=aboutus";
		Intent intent = new Intent(this,ServiceActivity.class);
		intent.putExtra("title", "关于我们");
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	public void inviteClick(View view){
		if(user == null){
			return;
		}
		// Unlike loadPhone, this passes the member id in the URL query rather than as POST params.
		String url = ScGlobal.basePath +"wechat/invite?userid="+user.getScid();
		Intent intent = new Intent(this,ServiceActivity.class);
		intent.putExtra("title", "邀请记录");
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	/****************
	 *
	 * 发起添加群流程。传入群的 key 即可发起手Q客户端申请加群
	 *
	 ******************/
	public boolean joinQQGroup(String key) {
		// Only the data URI is set, so the system picks the target app by its scheme.
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
		try {
			// startActivity throws when no app handles the scheme; the catch turns that into a
			// false return.
			startActivity(intent);
			return true;
		} catch (Exception e) {
			// 未安装手Q或安装的版本不支持
			return false;
		}
	}
	
	public void bindPhoneClick(View view){
		Intent intent = new Intent(this,BindPhoneActivity.class);
		startActivity(intent);
	}
}
