/*
 * Checks the user packet screen, AdvbagUserActivity, which opens with a packet serialized into its
 * intent the way the map's open button sends it. intent signs in and asks the server for the
 * member's map listing at a fixed Beijing location. It then picks the packet by its text. One test
 * checks the sender, text, pictures, amount and the enlarged-picture dialog. The other empties a
 * packet through direct server calls first and expects the too-late toast.
 */
package sc.com.redenvelopes.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;
import sc.com.redenvelopes.model.Memeber;
import sc.com.redenvelopes.model.Send;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvbagUserActivityTest extends AppTest {
    private static final Gson GSON = new Gson();

    @Test
    public void aUserPacketShowsSenderTextPicturesAndTheAmountAndATappedPictureEnlargesToTheScreensWidth() throws Exception {
        // open signs in with code carol and chooses the packet by its text.
        AdvbagUserActivity bag = open("carol", "开业大吉，欢迎光临"); // b1: bob's, with two square pictures
        assertEquals("小红", text(bag, R.id.name));
        assertEquals("开业大吉，欢迎光临", text(bag, R.id.ctx));
        GridView grid = bag.findViewById(R.id.gridView);
        // The packet's two pictures give two grid cells.
        assertEquals(2, grid.getAdapter().getCount());
        Screens.waitFor(() -> ((TextView) bag.findViewById(R.id.money)).length() > 0);
        String money = text(bag, R.id.money);
        // The 米粒 figure is the amount times 100 at four decimals: "0.35" shows as "+35.0000米粒".
        assertEquals("+" + new BigDecimal(money).movePointRight(2).setScale(4).toPlainString() + "米粒", text(bag, R.id.miNum));
        Screens.waitFor(() -> ((ImageView) bag.findViewById(R.id.logo)).getDrawable() != null); // the sender's avatar
        // Waits until both cells are laid out and the second has its image, so the tap below has a
        // loaded picture to enlarge.
        Screens.waitFor(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null);

        // Calls the grid's item listener with the second cell's view, position 1 and id 1, as a
        // real tap on that cell would.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyImageDialog);
        assertTrue(dialog.isShowing());
        ImageView big = dialog.findViewById(R.id.bigImage);
        // the tapped cell at once, then the full picture from the server, across the screen in its own (square) shape
        Screens.waitFor(() -> big.getDrawable() instanceof GlideBitmapDrawable);
        int screen = bag.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screen, dialog.getWindow().getDecorView().getWidth());
        // Square source pictures stretched to the screen's width give a square of screen by screen
        // pixels.
        assertEquals(screen + "x" + screen, big.getWidth() + "x" + big.getHeight());
        big.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPacketGrabbedEmptyBeforeItIsOpenedShowsTooLate() throws Exception {
        // The intent is taken while the listing still shows the packet with shares left. The three
        // grabs below then use up its 3 shares before the screen opens.
        Intent fromMap = intent("carol", "周末快乐"); // b3: 3 shares, seen on carol's map
        for (String code : new String[]{"alice", "bob", "dave"}) {
            // Each grab uses the member's server id and nickname from getinfo, called straight on
            // the server rather than through the app.
            Memeber m = GSON.fromJson(Screens.fetch("bag/memeber/getinfo", "code", code), Memeber.class);
            Screens.fetch("bag/send/openBag", "userid", m.getScid(), "nick", m.getNickname(), "bagid", "b3");
        }
        AdvbagUserActivity bag = Robolectric.buildActivity(AdvbagUserActivity.class, fromMap).setup().get();
        // The too-late toast comes from the screen's own open request, so the test waits for it
        // and then checks that no amount was filled in.
        Screens.waitFor(() -> "来晚了，红包已被抢光".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(bag, R.id.money));
    }

    private static AdvbagUserActivity open(String code, String ctx) throws Exception {
        return Robolectric.buildActivity(AdvbagUserActivity.class, intent(code, ctx)).setup().get();
    }

    /** Signs in and builds the intent the map's open button sends for the packet with that text. */
    private static Intent intent(String code, String ctx) throws Exception {
        // The packet is looked up while signed in as the same member who will open it.
        Screens.signIn(code);
        Memeber m = GSON.fromJson(Screens.fetch("bag/memeber/getinfo", "code", code), Memeber.class);
        // getBags answers a map of strings whose userBags entry is itself a JSON list, hence the
        // second parse below.
        Map<String, String> map = GSON.fromJson(Screens.fetch("bag/memeber/getBags", "userid", m.getScid(),
                "lat", "39.906049", "lng", "116.398773", "sheng", "北京市", "shi", "北京市", "xian", "东城区"),
                new TypeToken<Map<String, String>>() {}.getType());
        List<Send> bags = GSON.fromJson(map.get("userBags"), new TypeToken<List<Send>>() {}.getType());
        for (Send b : bags) {
            if (ctx.equals(b.getCtx())) {
                // The packet travels as JSON in the userBag extra. If no packet has that text, the
                // AssertionError below names the text.
                return new Intent(RuntimeEnvironment.getApplication(), AdvbagUserActivity.class).putExtra("userBag", StrUtil.toJson(b));
            }
        }
        throw new AssertionError("not on the map: " + ctx);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
