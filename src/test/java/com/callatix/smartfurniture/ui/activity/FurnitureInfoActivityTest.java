/*
 * Robolectric tests for the product page opened for uid A0001. setUp resets the app, signs in and
 * subscribes this test to CARD_AUTH and GET_PRODUCT_INFO notifications. It then stores a decrypted
 * card session in the device info and only after that builds the activity. Every answer payload
 * lands in answers, so each test advances the main looper clock with answerAfter, lets the page's
 * requests run, and then checks fields, tabs, photo pager, video and back navigation.
 */
package com.callatix.smartfurniture.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.callatix.smartfurniture.*;
import com.callatix.smartfurniture.app.manager.*;
import com.callatix.smartfurniture.bean.*;
import com.callatix.smartfurniture.stub.reader.CardReaderDevice;
import com.callatix.smartfurniture.util.*;
import com.google.gson.*;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FurnitureInfoActivityTest {
    /**
     * Base path that every photo and video URL shown by the page is expected to start with. The
     * photo1.png, photo2.png and video1.mp4 file names are appended to it.
     */
    private static final String MEDIA = "http://server.example:10008/media/A0001/";
    /**
     * Payloads of every CARD_AUTH and GET_PRODUCT_INFO notification, in arrival order. The
     * CARD_AUTH answer is removed in openCardSession, so the tests start counting from an empty
     * list.
     */
    private final List<Object> answers = new ArrayList<>();
    private org.robolectric.android.controller.ActivityController<FurnitureInfoActivity> screen;
    private FurnitureInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        AppTestSupport.signIn("zhangsan", "123456");
        // The third argument names the method of this class that receives the event, here on.
        EventDispatcher.getInstance().register(this, "CARD_AUTH", "on");
        EventDispatcher.getInstance().register(this, "GET_PRODUCT_INFO", "on");
        // Runs before the activity is created, so the session is already stored when the page
        // starts its own requests.
        openCardSession();
        // The uid extra selects the product; the expected texts and media paths in the tests
        // belong to A0001.
        screen = Robolectric.buildActivity(FurnitureInfoActivity.class, new Intent().putExtra("uid", "A0001")).setup();
        activity = screen.get();
    }

    /** As MainActivity gets one. */
    private void openCardSession() throws Exception {
        JsonObject reader = JsonParser.parseReader(new InputStreamReader(
                CardReaderDevice.class.getResourceAsStream("card-reader.json"))).getAsJsonObject();
        ServerApi.getInstance().cardAuth(HexUtil.toBytes(reader.get("licenseBlock").getAsString()),
                reader.get("keyIndex").getAsInt());
        // Zero seconds advances no clock time and only waits, up to five seconds, for the
        // CARD_AUTH answer.
        answerAfter(0);
        // The temp key arrives Base64 encoded (flags 0); decoded, it is the ciphertext that the
        // key derived from the reader MAC decrypts into the card session string.
        byte[] session = Base64.decode(((RCardAuth) answers.remove(0)).getData().getResponse().getTempKey(), 0);
        byte[] key = CodecUtil.deriveKey(HexUtil.toBytes(reader.get("mac").getAsString()));
        DeviceInfoStore.getInstance().getDeviceInfo().setCardSession(new String(CryptoUtil.decrypt(key, session, -1)));
    }

    private void on(Notification n) { answers.add(n.arg); }

    /**
     * Moves the looper clock forward by seconds, running every task due by then, and then waits up
     * to 5000 ms for one answer beyond the count taken first; the back test relies on it returning
     * even when no answer arrives.
     */
    private void answerAfter(int seconds) throws Exception {
        // Taken before idling, so an answer delivered during the idle itself also ends the wait at
        // once.
        int count = answers.size();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppTestSupport.idleUntil(() -> answers.size() > count, 5000);
    }

    private <T extends View> T view(int id) { return activity.findViewById(id); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    @Test
    public void answerFillsFieldsAndStopsRetry() throws Exception {
        answerAfter(5);
        String all = "";
        for (String f : ("name price price_unit material locality texture surveyor size size_unit weight weight_unit"
                + " style1 style2 maker1 maker2 years1 years2 introduce").split(" ")) {
            all += text(R.id.class.getField("tv_produce_" + f).getInt(null)) + "|";
        }
        // Each value is followed by a bar, so an empty field would still show as an empty slot in
        // this string.
        assertEquals("红酸枝圈椅|12800|元|红酸枝|广东中山|实木|王明|60x55x100|cm|18|kg|明式|圈椅|中山木艺|一号工坊|2015|3年|"
                + "明式圈椅，榫卯结构，手工打磨。|", all);
        // After eleven more seconds, answers still holds one entry, so the page asked no further
        // time once its first answer came.
        answerAfter(11);
        assertEquals(1, answers.size());
    }

    @Test
    public void tabsSwitchPagesAndPauseVideo() {
        int[] tabs = {R.id.rl_photo, R.id.rl_detail_photo, R.id.rl_video};
        VideoView video = view(R.id.vv_produce_video);
        // Visits the video tab first, so that the next two clicks show that switching away from it
        // pauses playback.
        for (int tab : new int[] {2, 1, 0}) {
            video.start();
            view(tabs[tab]).performClick();
            assertEquals(tab, ((ViewPager) view(R.id.vp_produce_info)).getCurrentItem());
            // The video is restarted before every click, and only the video tab, index 2, leaves
            // it playing.
            assertEquals(tab == 2, video.isPlaying());
            for (int i = 0; i < 3; i++) {
                // The first child of each tab layout is its label: blue on the selected tab and
                // light gray on the other two.
                assertEquals(activity.getColor(i == tab ? R.color.btn_blue : R.color.text_gray_light),
                        ((TextView) ((ViewGroup) view(tabs[i])).getChildAt(0)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void photosLoopAndOpenGallery() throws Exception {
        // Before any answer arrives, the placeholder image is shown.
        assertEquals(View.VISIBLE, view(R.id.iv_photo_default).getVisibility());
        answerAfter(5);
        // The detail pager holds a single photo, so its counter reads 1/1.
        assertEquals("1/1", text(R.id.tv_detail_photo_position));
        ViewPager pager = view(R.id.vp_produce_photo);
        // There are two photos, and moving past the last wraps to the first. The counter therefore
        // reads 1/2, then 2/2, then 1/2 after the second advance.
        for (String position : new String[] {"1/2", "2/2", "1/2"}) {
            assertEquals(position, text(R.id.tv_photo_position));
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        // Pages carry their index as tag; clicking page 1 is expected to open the gallery at index
        // 1.
        ImageView page = pager.findViewWithTag(1);
        // Images load asynchronously, so the click waits until the page has a drawable.
        AppTestSupport.idleUntil(() -> page.getDrawable() != null, 5000);
        assertNotNull(page.getDrawable());
        page.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The gallery receives the whole list in pager order, not just the clicked photo.
        assertEquals(List.of(MEDIA + "photo1.png", MEDIA + "photo2.png"), intent.getStringArrayListExtra("photoUrlList"));
        ViewPager gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get().findViewById(R.id.vp_gallery);
        assertEquals(1, gallery.getCurrentItem());
    }

    @Test
    public void videoIsSetAndHiddenPast250() throws Exception {
        answerAfter(5);
        VideoView video = view(R.id.vv_produce_video);
        assertEquals(MEDIA + "video1.mp4", shadowOf(video).getVideoURIString());
        // An offset of 251 hides the video and 250 shows it again, so the video is hidden only
        // when the offset is strictly greater than 250.
        view(R.id.sv_product_info).scrollTo(0, 251);
        assertEquals(View.GONE, video.getVisibility());
        view(R.id.sv_product_info).scrollTo(0, 250);
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    @Test
    public void backButtonReturnsToTagCheckAndStopsRetry() throws Exception {
        view(R.id.iv_top_left_button).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tagAuth", next.getStringExtra("action"));
        // After the screen is destroyed, no product answer may arrive in the five seconds that
        // follow.
        screen.pause().stop().destroy();
        answerAfter(5);
        assertTrue("asked again after leaving", answers.isEmpty());
    }
}
