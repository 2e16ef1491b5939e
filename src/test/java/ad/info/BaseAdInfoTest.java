/*
 * Pins the behaviour of BaseAdInfo under Robolectric: each test parses an ad from JSON through
 * read, then checks one group of queries against hand-worked expectations. The AD fixture feeds
 * most tests, while small inline JSON objects cover missing, malformed and edge-case fields. The
 * button-text test sets ContextHolder first because its answers follow which packages the shadow
 * package manager reports as installed.
 */
package ad.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import ad.event.AdEvent;

import com.miui.zeus.mimo.sdk.utils.GsonHolder;

import common.utils.ContextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseAdInfoTest {
    /**
     * floatCardData is JSON inside a JSON string, so its escaped quotes must survive the
     * autoDownload rewrite. clickArea and nonAutoDownloadArea carry stray spaces, autoStr has
     * spaces around its '=', and closeButtonTime is negative, each aimed at a case below.
     */
    private static final String AD = """
            {"id": 42, "targetType": 2, "packageName": "com.example.target", "materialType": 3,
             "landingPageUrl": "https://h.test/p?id=3&autoDownload=0&x=1",
             "floatCardData": "{\\"url\\":\\"https://h.test/c?autoDownload=0\\"}",
             "clickArea": "a, b", "nonAutoDownloadArea": "c ,d",
             "autoStr": "autoDownload = 1", "nonAutoStr": "autoDownload=0",
             "assets": [{"url": "v.mp4", "materialType": 3}, {"url": "i1.png", "materialType": 1},
                        {"url": "i2.png", "materialType": 1}],
             "parameters": {"templateType": "tpl", "install": "打开", "orientation": "horizontal",
                            "popStyle": "1", "skipButtonTime": "5", "skipButtonMode": "2",
                            "closeButtonTime": "-3"},
             "sdkAdDetail": {"isAA": 0, "validationInfo": "v", "videoTemplate": {"hasButton": 1}},
             "adControl": {"dspWeight": [{"dsp": "d1", "weight": 3, "placementId": "p1"},
                                         {"dsp": "d2", "weight": 1, "placementId": "p2"}]}}
            """;

    static BaseAdInfo read(String json) {
        return GsonHolder.getGson().fromJson(json, BaseAdInfo.class);
    }

    @Test
    public void readsAdFromJsonAndCopyRebuildsDspCache() throws Exception {
        BaseAdInfo ad = read(AD);
        assertEquals(42, ad.getAdId());
        assertEquals("tpl", ad.getTemplateType());
        JSONArray weights = ad.getDspWeightArray();

        // The copy must be a new object that keeps the parsed fields, including the nested video
        // template, yet starts with no dspWeightCache; its array is rebuilt on demand with the
        // same contents.
        BaseAdInfo copy = ad.copy();
        assertNotSame(ad, copy);
        assertEquals(ad.getLandingPageUrl(), copy.getLandingPageUrl());
        assertEquals(Integer.valueOf(1), copy.getVideoTemplate().hasButton);
        assertNull(copy.dspWeightCache);
        assertEquals(weights.toString(), copy.getDspWeightArray().toString());

        // A Java serialization round trip; writeObject would throw if anything reachable from the
        // ad, such as the video template, were not serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(ad);
        BaseAdInfo restored = (BaseAdInfo) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(Integer.valueOf(1), restored.getVideoTemplate().hasButton);
    }

    @Test
    public void buttonTextsFollowInstalledStateWithDefaultLabels() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any button query so the ad can consult the package manager.
        ContextHolder.setContext(app);
        BaseAdInfo ad = read(AD);
        // com.example.target is not installed yet, so both text and label fall to the default
        // download label.
        assertEquals("立即下载", ad.getButtonText());
        assertEquals("立即下载", ad.getButtonLabel());
        // Installing the target through the shadow package manager flips both to the ad's own
        // install parameter, "打开".
        PackageInfo target = new PackageInfo();
        target.packageName = "com.example.target";
        shadowOf(app.getPackageManager()).installPackage(target);
        assertEquals("打开", ad.getButtonText());
        assertEquals("打开", ad.getButtonLabel());

        // The app's own package is installed, and with no install parameter the text becomes
        // "立刻查看". With no packageName nothing can be installed, so the download label stays.
        assertEquals("立刻查看", read("{\"targetType\": 2, \"packageName\": \"" + app.getPackageName() + "\"}").getButtonText());
        assertEquals("立即下载", read("{\"targetType\": 2}").getButtonText());
        // targetType 1 gets no label at all but still a text, "查看详情", even though its package was
        // installed a few lines earlier.
        BaseAdInfo detail = read("{\"targetType\": 1, \"packageName\": \"com.example.target\"}");
        assertNull(detail.getButtonLabel());
        assertEquals("查看详情", detail.getButtonText());
    }

    @Test
    public void clickAreasMatchCommaSeparatedNamesWithoutSpaces() {
        BaseAdInfo ad = read(AD);
        // Entries are split on commas and trimmed, so " b" in "a, b" matches "b"; the query itself
        // is not trimmed, so "a " fails.
        assertTrue(ad.isClickArea("a"));
        assertTrue(ad.isClickArea("b"));
        assertFalse(ad.isClickArea("a "));
        assertFalse(ad.isClickArea(null));
        // The lists stay apart: c is only a non-auto-download area.
        assertFalse(ad.isClickArea("c"));
        assertTrue(ad.isNonAutoDownloadArea("c"));
        assertTrue(ad.isNonAutoDownloadArea("d"));
        assertFalse(ad.isNonAutoDownloadArea("a"));
        // Empty entries from ",," never match, not even the empty string, and a missing field
        // matches nothing.
        assertFalse(read("{\"clickArea\": \",,\"}").isClickArea(""));
        assertFalse(read("{}").isNonAutoDownloadArea("c"));
    }

    @Test
    public void clickParamsRewriteLandingPageAndFloatCard() {
        BaseAdInfo ad = read(AD);
        // "autoDownload = 1" splits on '=' into exactly two trimmed parts. Three parts, as in
        // "k=v=w", or an empty value, as in "k=", give null.
        assertArrayEquals(new String[] {"autoDownload", "1"}, ad.getAutoDownloadParams());
        assertNull(read("{\"autoStr\": \"k=v=w\"}").getAutoDownloadParams());
        assertNull(read("{\"nonAutoStr\": \"k=\"}").getNonAutoDownloadParams());

        // An auto-download click writes autoStr's value into both the landing page URL and the URL
        // inside floatCardData, keeping other parameters and the JSON quotes. The other event
        // writes nonAutoStr's value back.
        ad.applyClickParams(AdEvent.CLICK_AUTO_DOWNLOAD);
        assertEquals("https://h.test/p?id=3&autoDownload=1&x=1", ad.getLandingPageUrl());
        assertEquals("{\"url\":\"https://h.test/c?autoDownload=1\"}", ad.getFloatCardData());
        ad.applyClickParams(AdEvent.CLICK_NO_AUTO_DOWNLOAD);
        assertEquals("https://h.test/p?id=3&autoDownload=0&x=1", ad.getLandingPageUrl());
        assertEquals("{\"url\":\"https://h.test/c?autoDownload=0\"}", ad.getFloatCardData());

        // Names must match whole: with k=1, neither kk nor k2 is touched.
        BaseAdInfo other = read("{\"autoStr\": \"k=1\", \"landingPageUrl\": \"https://h.test/p?kk=0&k2=0\"}");
        other.applyClickParams(AdEvent.CLICK_AUTO_DOWNLOAD);
        assertEquals("https://h.test/p?kk=0&k2=0", other.getLandingPageUrl());
    }

    @Test
    public void dspWeightArrayIsBuiltOnceFromAdControl() throws Exception {
        BaseAdInfo ad = read(AD);
        JSONArray weights = ad.getDspWeightArray();
        JSONObject second = weights.getJSONObject(1);
        assertEquals("d2", second.getString("dsp"));
        assertEquals(1, second.getInt("weight"));
        assertEquals("p2", second.getString("placementId"));
        // Clearing the parsed list after the first call still returns the very same array, so the
        // array is built once and then cached.
        ad.adControl.dspWeights.clear();
        assertSame(weights, ad.getDspWeightArray());
        // An empty dspWeight list yields null rather than an empty array.
        assertNull(read("{\"adControl\": {\"dspWeight\": []}}").getDspWeightArray());
    }

    @Test
    public void skipAndCloseButtonTiming() {
        BaseAdInfo ad = read(AD);
        assertEquals(2, ad.getSkipButtonMode());
        // skipButtonTime "5" wins over the fallback 9; below, the unparsable "y" falls back to the
        // passed 7.
        assertEquals(5, ad.parseSkipButtonTime(9));
        // The negative "-3" gives 2, the same as a missing field, while a positive "4" is kept.
        assertEquals(2, ad.getCloseButtonTime());
        // For this ad, 5000 and 30000 pass with the flag false, while 5000 with 4000, and 4999
        // with 30000, fail with it true.
        assertFalse(ad.checkExposeTime(5000, 4000, 0, true));
        assertTrue(ad.checkExposeTime(5000, 30000, 0, false));
        assertFalse(ad.checkExposeTime(4999, 30000, 0, true));
        // resolveCount gives 2 for this ad, whose skipButtonMode is 2, and 1 when there is no ad
        // at all.
        assertEquals(2, BaseAdInfo.resolveCount(ad, 0));

        BaseAdInfo plain = read("{}");
        assertEquals(1, plain.getSkipButtonMode());
        assertEquals(2, plain.getCloseButtonTime());
        assertTrue(plain.checkExposeTime(0, 0, 0, false));
        // With the flag true and zero times, a third argument of -1 fails while -5 passes.
        assertFalse(plain.checkExposeTime(0, 0, -1, true));
        assertTrue(plain.checkExposeTime(0, 0, -5, true));
        assertEquals(1, BaseAdInfo.resolveCount(null, 0));

        BaseAdInfo odd = read("{\"parameters\": {\"skipButtonMode\": \"x\", \"skipButtonTime\": \"y\", \"closeButtonTime\": \"4\"}}");
        assertEquals(1, odd.getSkipButtonMode());
        assertEquals(7, odd.parseSkipButtonTime(7));
        assertEquals(4, odd.getCloseButtonTime());
        // A skipButtonTime of -1 lets mode 3 through to resolveCount, while -2 drops the answer
        // back to 1.
        assertEquals(3, BaseAdInfo.resolveCount(read("{\"parameters\": {\"skipButtonTime\": \"-1\", \"skipButtonMode\": \"3\"}}"), 0));
        assertEquals(1, BaseAdInfo.resolveCount(read("{\"parameters\": {\"skipButtonTime\": \"-2\", \"skipButtonMode\": \"3\"}}"), 0));
    }

    @Test
    public void materialQueriesReadAssetsAndDetails() {
        BaseAdInfo ad = read(AD);
        // getImageUrl skips the leading video asset and takes the first image (materialType 1),
        // whereas getFirstAssetUrl takes the first asset of any type.
        assertEquals("i1.png", ad.getImageUrl());
        assertEquals(Arrays.asList("i1.png", "i2.png"), ad.getImageAssetUrls());
        assertEquals("v.mp4", ad.getFirstAssetUrl());
        assertTrue(ad.isVideoMaterial());
        assertFalse(ad.isVertical());
        assertTrue(ad.hasPopStyle());
        assertEquals("v", ad.getValidationInfo());

        // Same popStyle as AD, but with isAA set hasPopStyle turns false. Orientation "vertical"
        // and a missing one both count as vertical, while "horizontal" does not.
        BaseAdInfo aa = read("{\"parameters\": {\"popStyle\": \"1\", \"orientation\": \"vertical\"}, \"sdkAdDetail\": {\"isAA\": 1}}");
        assertTrue(aa.isAAEnabled());
        assertFalse(aa.hasPopStyle());
        assertTrue(aa.isVertical());

        BaseAdInfo empty = read("{}");
        assertNull(empty.getImageUrl());
        // With no assets the image list is empty rather than null, while single-value queries
        // return null.
        assertTrue(empty.getImageAssetUrls().isEmpty());
        assertNull(empty.getFirstAssetUrl());
        assertTrue(empty.isVertical());
        assertNull(empty.getVideoTemplate());
        assertNull(empty.getValidationInfo());
    }
}
