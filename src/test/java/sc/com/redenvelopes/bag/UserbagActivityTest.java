/*
 * Checks the send-packet screen, UserbagActivity: the order and limits of its form checks, picking
 * pictures through a content picker, and the WeChat payment a saved packet leads to. open builds
 * the screen as the map's send button does, with invite count, sent money and whitelist flag read
 * from the server. pick, fill and save drive the form, and send strings them together and returns
 * the prepay id from the intent handed to WeChat. seenByCarol decides whether a packet is live by
 * reading the map listing for userid m3.
 */
package sc.com.redenvelopes.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import sc.com.common.ScGlobal;
import sc.com.common.conf.WxConstants;
import sc.com.common.util.SPUtils;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.WeChat;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.model.SCFile;
import sc.com.redenvelopes.model.Send;
import sc.com.redenvelopes.wxapi.WXPayEntryActivity;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserbagActivityTest extends AppTest {
    private static final Gson GSON = new Gson();
    /**
     * The current test's application, fetched again in setUp because Robolectric makes a new one
     * for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive each test while the application is replaced. So the cached WeChat
        // API handle is cleared and the location globals get fixed Beijing values before every
        // test.
        WxConstants.api = null;
        ScGlobal.lat = "39.906049";
        ScGlobal.lng = "116.398773";
        ScGlobal.sheng = ScGlobal.shi = "北京市";
        ScGlobal.xian = "东城区";
    }

    @Test
    public void sendingPaysByWeChatAndAnUnpaidPacketIsNeverOnOtherMembersMapsAndIsWithdrawn() throws Exception {
        WeChat.install();
        UserbagActivity send = open("alice");
        GridView grid = send.findViewById(R.id.gridView);
        assertEquals(2131427331, R.mipmap.add_img); // the add-picture image keeps its pinned id
        // A fresh form has one cell, the add tile, at position 0.
        assertTrue(showsAddImage(tile(grid, 0)));

        String prepayId = send(send);
        // Before any payment answer, the unpaid packet must be missing from another member's map.
        assertNull(seenByCarol("新店开张，请大家抢红包")); // not live while unpaid

        PayResp unpaid = new PayResp();
        unpaid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        unpaid.prepayId = prepayId;
        // Answers the pay request as a user cancel through WXPayEntryActivity, which must then
        // finish on its own.
        Activity entry = WeChat.reply(WXPayEntryActivity.class, unpaid);
        Screens.waitFor(entry::isFinishing);
        assertNull(seenByCarol("新店开张，请大家抢红包"));
        // cancelPay answers "0" here, but "1" for an order still pending in
        // CityDetailActivityTest. So the entry's cancel path has already withdrawn this order.
        assertEquals("0", Screens.fetch("city/buyInfo/cancelPay", "prepayid", prepayId)); // already cancelled
    }

    @Test
    public void aSentPacketGoesLiveWithItsUploadedPicturesOnceItsOrderIsPaid() throws Exception {
        WeChat.install();
        // The order is marked paid directly on the server, after which the listing includes the
        // packet.
        markPaid(send(open("alice")));
        Send bag = seenByCarol("新店开张，请大家抢红包");
        // Nickname, total money 20, packet count 4 and the whole-country area, as send filled
        // them.
        assertEquals("阿明 20 4 全国", bag.getUserNick() + " " + bag.getMoney() + " " + bag.getSnum() + " " + bag.getArea());
        List<SCFile> files = GSON.fromJson(bag.getFiles(), new TypeToken<List<SCFile>>() {}.getType());
        assertEquals(2, files.size());
        // The second file's path has the form upload/f followed by digits, which shows the picture
        // went through the server's upload.
        assertTrue(files.get(1).getPath(), files.get(1).getPath().matches("upload/f\\d+\\.png"));
    }

    /** Adds two pictures, fills the form for the whole country and saves; answers the WeChat order's prepay id. */
    private String send(UserbagActivity send) throws Exception {
        // Two picked files give three cells, the two pictures followed by the add tile at position
        // 2.
        GridView grid = send.findViewById(R.id.gridView);
        pick(send, picture("shop.png"), picture("menu.png"));
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(showsAddImage(tile(grid, 2)));
        assertFalse(showsAddImage(tile(grid, 0)));
        fill(send, "新店开张，请大家抢红包", "20", "4");
        // Picks the area that the live packet later reports as 全国.
        send.findViewById(R.id.guo).performClick();
        Screens.tap(send, "保存");

        // After a valid save, the screen finishes once the order exists. The activity started then
        // is the pay request sent to com.tencent.mm.
        Screens.waitFor(send::isFinishing);
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("1900000109", toWeChat.getStringExtra("_wxapi_payreq_partnerid"));
        // This prepay id is the key that cancelPay and markPaid use.
        return toWeChat.getStringExtra("_wxapi_payreq_prepayid");
    }

    /** Marks the server's order paid: test code alone does so, as nothing here pays an order. */
    private void markPaid(String prepayId) throws Exception {
        // orders is a private map on AppServer keyed by prepay id. server is the running AppServer
        // inherited from AppTest.
        Field orders = AppServer.class.getDeclaredField("orders");
        orders.setAccessible(true);
        // A prepay id with no order gives null here, and the next line then throws
        // NullPointerException.
        Object order = ((Map<?, ?>) orders.get(server)).get(prepayId);
        Field status = order.getClass().getDeclaredField("status");
        status.setAccessible(true);
        // Sets the order's status to "paid", after which the packet appears in carol's listing in
        // the test above.
        status.set(order, "paid");
    }

    @Test
    public void theFormChecksTextPictureAmountCountLimitPacketCountAndAdPacketsInTurn() throws Exception {
        UserbagActivity send = open("alice");
        assertEquals("最大可发送金额：600元.\n每邀请一个好友成功注册可增加200元限额.",
                ((TextView) send.findViewById(R.id.moneyTip)).getText().toString());
        // Each save refuses the first field that is missing or wrong. So the steps add one field
        // at a time and compare the latest toast.
        save(send, "请输入文字内容。");
        fill(send, "周末聚餐", "", "");
        save(send, "请上传图片。");
        pick(send, picture("food.png"));
        save(send, "请输入总金额。");
        fill(send, "周末聚餐", "601", "");
        save(send, "请输入红包个数。");
        fill(send, "周末聚餐", "601", "10");
        // 601 with 10 packets is over the 600 limit shown in the tip for a member with no invites.
        save(send, "超过最大可发送金额，每邀请一个好友可增加200元发送限额。");
        // With 60101 packets the limit check is skipped, and the count cap applies instead: 601 ×
        // 100 = 60100 packets, one per 0.01 yuan.
        fill(send, "周末聚餐", "601", "60101"); // 100 packets and more are not limited
        save(send, "当前金额为601元，红包个数不能大于：60100");
        // The cap scales with the amount: 2 yuan allows at most 2 × 100 = 200 packets.
        fill(send, "周末聚餐", "2", "201");
        save(send, "当前金额为2元，红包个数不能大于：200");
        // 1 yuan with 100 packets passes the cap and the limit. It is refused because an ad packet
        // must be worth more than 1 yuan.
        fill(send, "周末聚餐", "1", "100");
        save(send, "广告红包金额须大于1元");
        // No save went through, so the screen is still open.
        assertFalse(send.isFinishing());
    }

    @Test
    public void aWhitelistedMemberIsNotLimitedAndAFileOver20MiBStopsTheUpload() throws Exception {
        UserbagActivity send = open("carol"); // in redWhite, no invites: limit 200
        File big = new File(app.getCacheDir(), "big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 20 × 1024 × 1024 + 1 = 20971521 bytes, one byte over 20 MiB. setLength sets that
            // size without the test writing any contents.
            f.setLength(20 * 1024 * 1024 + 1);
        }
        pick(send, big);
        // 601 is over the limit this member would have without the whitelist. Getting past the
        // checks to the upload shows the limit was skipped.
        fill(send, "大红包", "601", "10");
        save(send, "文件过大，上传失败");
        // Gives a late upload or finish 300 ms to happen before checking that the screen stayed
        // open.
        Screens.settle(300);
        assertFalse(send.isFinishing());
    }

    /** The screen as the map's send button opens it, with the member's figures from the server. */
    private UserbagActivity open(String code) throws Exception {
        Screens.signIn(code);
        // Reads back the member JSON that sign-in stored under scuser, to get the server id for
        // getBags.
        Memeber m = GSON.fromJson(SPUtils.get(app, "scuser", "").toString(), Memeber.class);
        Map<String, String> map = GSON.fromJson(Screens.fetch("bag/memeber/getBags", "userid", m.getScid()),
                new TypeToken<Map<String, String>>() {}.getType());
        // The string figures from getBags are parsed into the extras the screen reads. The invite
        // count goes under the key invientNum, spelled as the screen expects.
        Intent intent = new Intent(app, UserbagActivity.class)
                .putExtra("invientNum", Integer.parseInt(map.get("inviteNum")))
                .putExtra("sendMoney", Double.valueOf(map.get("sendMoney")))
                .putExtra("redWhite", map.get("redWhite"));
        return Robolectric.buildActivity(UserbagActivity.class, intent).setup().get();
    }

    /** Taps the add tile (last cell) and answers the picker it starts with the files. */
    private static void pick(UserbagActivity send, File... files) {
        GridView grid = send.findViewById(R.id.gridView);
        // The add tile sits last, so its position is the count minus one.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(tile(grid, last), last, last);
        // The tap must start a multi-select GET_CONTENT picker for result. The test then plays the
        // picker's part.
        Intent picker = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first file seeds the ClipData and the rest are added as items, as a multi-select
        // picker returns them. At least one file must be passed, or files[0] throws.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(send).receiveResult(picker, Activity.RESULT_OK, picked);
    }

    private File picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes a real 16 × 16 PNG, so the app has an image file it can decode and upload.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static ImageView tile(GridView grid, int position) {
        // getView with a null convertView inflates a fresh cell from the adapter's current data,
        // so no layout pass is needed.
        return (ImageView) grid.getAdapter().getView(position, null, grid);
    }

    private boolean showsAddImage(ImageView tile) {
        Bitmap addImg = BitmapFactory.decodeResource(app.getResources(), R.mipmap.add_img);
        // sameAs compares size, configuration and pixels, so a tile matches only when it shows the
        // add image itself.
        return tile.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) tile.getDrawable()).getBitmap().sameAs(addImg);
    }

    private static void fill(UserbagActivity send, String ctx, String money, String num) {
        ((EditText) send.findViewById(R.id.ctx)).setText(ctx);
        ((EditText) send.findViewById(R.id.money)).setText(money);
        ((EditText) send.findViewById(R.id.num)).setText(num);
    }

    private static void save(UserbagActivity send, String toast) {
        Screens.tap(send, "保存");
        // Reads only the latest toast, the one this save produced.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The packet with that text among those the server shows carol on her map, or null. */
    private static Send seenByCarol(String ctx) throws Exception {
        // The same two-step parse as in intent: a string map whose userBags entry is a JSON list.
        // It is asked without location parameters. A missing text gives null.
        Map<String, String> map = GSON.fromJson(Screens.fetch("bag/memeber/getBags", "userid", "m3"),
                new TypeToken<Map<String, String>>() {}.getType());
        List<Send> bags = GSON.fromJson(map.get("userBags"), new TypeToken<List<Send>>() {}.getType());
        for (Send b : bags) {
            if (ctx.equals(b.getCtx())) return b;
        }
        return null;
    }
}
