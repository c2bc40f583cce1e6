/*
 * Two tests cover binding a phone. Before each test, the member is signed in and BindPhoneActivity
 * is opened. After each test, the countdown field getCodeBtnCount is lowered. The first test
 * checks that the code button refuses an empty phone, sends the code, and counts down in whole
 * seconds before going back to its label with the counter reset to 60. The second test checks that
 * saving refuses an empty code and a wrong code. It then binds with the right code, and the
 * server's member data is checked for the new phone.
 */
package sc.com.redenvelopes.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sc.com.redenvelopes.AppTest;
import sc.com.redenvelopes.R;
import sc.com.redenvelopes.Screens;

/** Binding a phone for 小红 (bob), who has none. The server's SMS code is 123456. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest extends AppTest {
    private BindPhoneActivity bind;
    private TextView codeButton;

    @Before
    public void open() {
        Screens.signIn("bob");
        bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        codeButton = bind.findViewById(R.id.getCodeBtn);
    }

    @After
    public void stop() {
        bind.getCodeBtnCount = 1; // lets a running countdown end
    }

    @Test
    public void theCodeButtonNeedsAPhoneThenSendsTheCodeAndCountsDownBackToItsLabel() {
        assertEquals("验证码", codeButton.getText().toString());
        codeButton.performClick();
        // An empty phone is refused with a toast right away, before any request is made.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) bind.findViewById(R.id.phone)).setText("13900000002");
        codeButton.performClick();
        // Sending is asynchronous, so the test waits for the success toast instead of asserting
        // it.
        Screens.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitFor(() -> codeButton.getText().toString().equals("59s"));
        Screens.waitFor(() -> codeButton.getText().toString().equals("58s"));
        // Lowering the counter to 3 lets the test reach 1s and then the plain label within a few
        // ticks. Afterwards the counter is back at 60, ready for another send.
        bind.getCodeBtnCount = 3; // skip to the last seconds
        Screens.waitFor(() -> codeButton.getText().toString().equals("1s"));
        Screens.waitFor(() -> codeButton.getText().toString().equals("验证码"));
        assertEquals(60, bind.getCodeBtnCount);
    }

    @Test
    public void savingNeedsACodeAndBindsOnlyWithTheRightOne() {
        ((EditText) bind.findViewById(R.id.phone)).setText("13900000002");
        codeButton.performClick();
        Screens.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));

        // With no code, the refusal is immediate. A wrong code reaches the server and comes back
        // as 验证失败. Only 123456 binds.
        Screens.tap(bind, "绑定");
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.code)).setText("654321");
        Screens.tap(bind, "绑定");
        Screens.waitFor(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) bind.findViewById(R.id.code)).setText("123456");
        Screens.tap(bind, "绑定");
        Screens.waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server's member data must now carry the phone. The whole reply is passed as the
        // assertion message so that a failure shows it.
        String bags = Screens.fetch("bag/memeber/getBags", "userid", "m2");
        assertTrue(bags, bags.contains("\"phone\":\"13900000002\""));
    }
}
