/*
 * Hosts the main screen: three bottom tabs switch one shared container between a GisFragment, an
 * ArticleFragment and a BagFragment, and a version check runs on creation. curPage holds the
 * selected tab, and tabClick redraws the tab bar and shows that tab's fragment, creating it on
 * first use. The handler takes messages from VersionService, which gets this handler both for the
 * version check and as the download-complete receiver. Those messages drive the update dialog, the
 * download and the install.
 */
package sc.com.redenvelopes;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sc.com.common.service.VersionService;
import sc.com.common.util.SPUtils;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.user.UserInfoActivity;

public class MainActivity extends FragmentActivity {
    FrameLayout content;
    LinearLayout gis, news, bag;
    ImageView gisImg, newsImg, bagImg;
    TextView gisText, newsText, bagText;
    FragmentManager fmanager;
    GisFragment gisFragment;
    ArticleFragment newsFragment;
    BagFragment bagFragment;

    /**
     * Selected tab: 0 for gis, 1 for news, 2 for bag. It is not saved with the instance state, so
     * after recreation the first tab is shown again.
     */
    int curPage = 0;


    AlertDialog downLoadConfirm;
    BroadcastReceiver downLoadReceiver = null;
    /**
     * Holds 0 until the dialog's download button starts a download; message 3 passes it to
     * VersionService.installApk.
     */
    long downloadId;
    String downLoadPath = null;

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // Restarts this activity only when a non-empty "userid" is stored in SPUtils;
                    // otherwise the message is ignored.
                    String userid = SPUtils.get(MainActivity.this, "userid", "").toString();

                    if (!StrUtil.isNullOrEmpty(userid)) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, MainActivity.class);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                    }
                    break;
                case 2:
                    Bundle bundle=msg.getData();
                    // The message's "path" entry is the location later handed to
                    // VersionService.startDownload when the user taps download.
                    downLoadPath = bundle.getString("path");
                    downLoadConfirm = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("版本验证")
                            .setIcon(R.mipmap.logo)
                            .setMessage("发现新版本，请点击下载。")
                            .setCancelable(true)
                            .setNegativeButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    downLoadConfirm.dismiss();
                                    downloadId=VersionService.startDownload(MainActivity.this,downLoadPath);
                                    // Only one receiver stays registered: one left from an earlier
                                    // tap is unregistered before the new one replaces it, so
                                    // repeated downloads do not stack receivers.
                                    if (downLoadReceiver != null) {
                                        unregisterReceiver(downLoadReceiver);
                                    }
                                    downLoadReceiver = new VersionService(handler);
                                    IntentFilter intentFilter = new IntentFilter();
                                    intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                                    // The receiver is built with this handler and listens only for
                                    // DownloadManager.ACTION_DOWNLOAD_COMPLETE; onDestroy
                                    // unregisters it.
                                    registerReceiver(downLoadReceiver, intentFilter);
                                }
                            })
                            .show();
                    break;
                case 3:
                    VersionService.installApk(MainActivity.this,downloadId);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        content = (FrameLayout) this.findViewById(R.id.fragment_container);
        gis = (LinearLayout) this.findViewById(R.id.gis);
        gisImg = (ImageView) this.findViewById(R.id.gisImg);
        gisText = (TextView) this.findViewById(R.id.gisText);
        news = (LinearLayout) this.findViewById(R.id.news);
        newsImg = (ImageView) this.findViewById(R.id.newsImg);
        newsText = (TextView) this.findViewById(R.id.newsText);
        bag = (LinearLayout) this.findViewById(R.id.bag);
        bagImg = (ImageView) this.findViewById(R.id.bagImg);
        bagText = (TextView) this.findViewById(R.id.bagText);
        gis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the tab that is already selected does nothing, so the fragment
                // transaction runs only on a real change.
                if (curPage != 0) {
                    curPage = 0;
                    tabClick();
                }
            }
        });
        news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (curPage != 1) {
                    curPage = 1;
                    tabClick();
                }
            }
        });
        bag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (curPage != 2) {
                    curPage = 2;
                    tabClick();
                }
            }
        });

        //重建时取回已恢复的页面，不再重复添加
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // A field stays null when its fragment was never added, and tabClick then creates that
            // fragment on first use.
            if (f instanceof GisFragment) {
                gisFragment = (GisFragment) f;
            } else if (f instanceof ArticleFragment) {
                newsFragment = (ArticleFragment) f;
            } else if (f instanceof BagFragment) {
                bagFragment = (BagFragment) f;
            }
        }
        // curPage is 0 here, so the gis tab is the first page shown.
        tabClick();

        // The handler is passed along so VersionService can post the messages handled above.
        VersionService.versionCheck(this,this.handler);

    }

    /**
     * Works in two passes. First every tab icon and label is set to its inactive image and grey
     * #9b9b9b, and every existing fragment is hidden. Then only the selected tab gets its active
     * image and #bc6850, and its fragment is either added to fragment_container on first use or
     * shown. Example: going from tab 0 to tab 2 for the first time hides the GisFragment and adds
     * a new BagFragment in the same transaction.
     */
    public void tabClick() {
        String color = "#9b9b9b";
        String colorActive = "#bc6850";
        gisImg.setBackgroundResource(R.mipmap.ic_tab_gis);
        gisText.setTextColor(Color.parseColor(color));
        newsImg.setBackgroundResource(R.mipmap.ic_tab_news);
        newsText.setTextColor(Color.parseColor(color));
        bagImg.setBackgroundResource(R.mipmap.ic_tab_bag);
        bagText.setTextColor(Color.parseColor(color));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All three fragments share one container, so hiding them all first leaves only the
        // selected one visible after the commit.
        hideAllFragment(transaction);
        if (curPage == 0) {
            gisImg.setBackgroundResource(R.mipmap.ic_tab_gis_1);
            gisText.setTextColor(Color.parseColor(colorActive));

            if (gisFragment == null) {
                gisFragment = new GisFragment();
                transaction.add(R.id.fragment_container, gisFragment);
            } else {
                transaction.show(gisFragment);
            }
        } else if (curPage == 1) {
            newsImg.setBackgroundResource(R.mipmap.ic_tab_news_1);
            newsText.setTextColor(Color.parseColor(colorActive));

            if (newsFragment == null) {
                newsFragment = new ArticleFragment();
                transaction.add(R.id.fragment_container, newsFragment);
            } else {
                transaction.show(newsFragment);
            }
        } else if (curPage == 2) {
            bagImg.setBackgroundResource(R.mipmap.ic_tab_bag_1);
            bagText.setTextColor(Color.parseColor(colorActive));

            if (bagFragment == null) {
                bagFragment = new BagFragment();
                transaction.add(R.id.fragment_container, bagFragment);
            } else {
                transaction.show(bagFragment);
            }
        }


        transaction.commit();

    }

    /**
     * Skips fragments that were never created; a null field means that tab has not been opened
     * yet.
     */
    private void hideAllFragment(FragmentTransaction transaction) {
        if (gisFragment != null) {
            transaction.hide(gisFragment);
        }
        if (newsFragment != null) {
            transaction.hide(newsFragment);
        }
        if (bagFragment != null) {
            transaction.hide(bagFragment);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when a receiver was registered, because unregistering a receiver that
        // was never registered throws.
        if (downLoadReceiver != null) {
            unregisterReceiver(downLoadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Opens UserInfoActivity on top of this screen; this activity is not finished.
     */
    public void userClick(View view){
        Intent intent = new Intent(view.getContext(), UserInfoActivity.class);
        startActivity(intent);
    }

    public void msgClick(View view){

    }
}
