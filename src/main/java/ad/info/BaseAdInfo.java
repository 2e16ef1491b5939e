/*
 * Holds one ad's data as parsed from JSON through the Gson @SerializedName keys, with nested types
 * for assets, DSP weights, display parameters and SDK detail. Accessors turn this raw data into
 * display and behaviour decisions: button labels from the target type and install state, skip and
 * close timing parsed from string parameters with defaults, and click-area checks against
 * comma-separated lists. applyClickParams is the one step that rewrites state: after a click event
 * it changes landingPageUrl and floatCardData using the key=value pair from autoStr or nonAutoStr.
 * dspWeightCache is built lazily from adControl the first time getDspWeightArray runs, and copy()
 * makes a detached instance by a JSON round trip.
 */
package ad.info;

import android.app.Activity;
import android.text.TextUtils;

import ad.event.AdEvent;

import com.google.gson.annotations.SerializedName;

import common.utils.ContextHolder;
import common.utils.Logger;
import common.utils.app.PackageUtils;
import common.utils.net.UrlUtils;

import com.miui.zeus.mimo.sdk.utils.GsonHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseAdInfo implements Serializable {

    /**
     * Stays 0 when the JSON has no id key.
     */
    @SerializedName("id")
    public long adId = 0L;

    /**
     * One creative item; getImageUrl and getImageAssetUrls select only the items whose
     * materialType is 1, while getFirstAssetUrl ignores the type.
     */
    public static class Asset implements Serializable {

        @SerializedName("url")
        public String url;

        @SerializedName("materialType")
        public int materialType;
    }

    /**
     * dspWeights is turned into a JSONArray by getDspWeightArray, keeping the list order.
     */
    public static class AdControl implements Serializable {

        @SerializedName("duration")
        public long duration;

        @SerializedName("dspWeight")
        public List<DspWeight> dspWeights;
    }

    public static class DspWeight implements Serializable {
        @SerializedName("dsp")
        public String dspName;

        @SerializedName("weight")
        public int weight;

        @SerializedName("placementId")
        public String placementId;
    }

    /**
     * Every value here is a string, numeric ones included; getSkipButtonMode, parseSkipButtonTime
     * and getCloseButtonTime parse them and fall back to defaults when they are missing or not
     * integers.
     */
    public static class AdParameters implements Serializable {

        @SerializedName("templateType")
        public String templateType;

        @SerializedName("uninstall")
        public String uninstallText;

        @SerializedName("install")
        public String installText;

        @SerializedName("detail")
        public String detailText;

        @SerializedName("popStyle")
        public String popStyle;

        @SerializedName("popExposedTime")
        public String popExposedTime;

        @SerializedName("popExposedIntervalTime")
        public String popExposedIntervalTime;

        @SerializedName("installCacheTime")
        public String installCacheTime;

        @SerializedName("popScene")
        public String popScene;

        /**
         * Only the exact value "horizontal" makes isVertical return false.
         */
        @SerializedName("orientation")
        public String orientation;

        @SerializedName("skipButtonTime")
        public String skipButtonTime;

        @SerializedName("skipButtonMode")
        public String skipButtonMode;

        @SerializedName("closeButtonTime")
        public String closeButtonTime;
    }

    /**
     * Boxed types let a key missing from the JSON stay null, so it can be told apart from an
     * explicit 0.
     */
    public static class VideoTemplateStyle implements Serializable {
        @SerializedName("titleFontsize")
        public Double titleFontSize;

        @SerializedName("titleFontcolor")
        public String titleFontColor;

        @SerializedName("titleMarginTop")
        public Double titleMarginTop;

        @SerializedName("titleMarginBottom")
        public Double titleMarginBottom;

        @SerializedName("titleMarginLeft")
        public Double titleMarginLeft;

        @SerializedName("titleMarginRight")
        public Double titleMarginRight;

        @SerializedName("imgMarginTop")
        public Double imgMarginTop;

        @SerializedName("imgMarginBottom")
        public Double imgMarginBottom;

        @SerializedName("imgMarginLeft")
        public Double imgMarginLeft;

        @SerializedName("imgMarginRight")
        public Double imgMarginRight;

        @SerializedName("bgColor")
        public String bgColor;

        @SerializedName("hasButton")
        public Integer hasButton;

        @SerializedName("hasCloseButton")
        public Integer hasCloseButton;

        @SerializedName("btnTextcolor")
        public String btnTextColor;

        @SerializedName("btnColor")
        public String btnColor;

        @SerializedName("btnMarginTop")
        public Double btnMarginTop;

        @SerializedName("btnMarginBottom")
        public Double btnMarginBottom;

        @SerializedName("btnMarginLeft")
        public Double btnMarginLeft;

        @SerializedName("btnMarginRight")
        public Double btnMarginRight;
    }

    /**
     * aaType 1 is the only value that isAAEnabled treats as enabled.
     */
    public static class SdkAdDetail implements Serializable {

        @SerializedName("isAA")
        public int aaType;

        @SerializedName("validationInfo")
        public String validationInfo;

        @SerializedName("videoTemplate")
        public VideoTemplateStyle videoTemplate;

        @SerializedName("rewardVideoH5AutoSkip")
        public boolean rewardVideoAutoSkip;

        @SerializedName("h5Template")
        public String h5Template;

    }

    @SerializedName("title")
    public String title;
    @SerializedName("summary")
    public String summary;
    @SerializedName("brand")
    public String brand;
    @SerializedName("adMark")
    public String adMark;
    @SerializedName("buttonName")
    public String buttonName;
    @SerializedName("adStyle")
    public int adStyle;
    @SerializedName("targetType")
    public int targetType;

    @SerializedName("upId")
    public String upId;

    @SerializedName("deeplink")
    public String deeplink;

    @SerializedName("landingPageUrl")
    public String landingPageUrl;
    public String landingId;
    @SerializedName("actionUrl")
    public String actionUrl;
    @SerializedName("iconUrl")
    public String iconUrl;
    @SerializedName("videoUrl")
    public String videoUrl;
    @SerializedName("packageName")
    public String packageName;
    @SerializedName("jumpTargetType")
    public String jumpTargetType;
    public String adFlag;

    public String activityClassName;
    /**
     * Built on the first call to getDspWeightArray; being transient, it is skipped by Java
     * serialization. Nothing in this class clears it, so later changes to adControl are not
     * reflected once it is set.
     */
    public transient JSONArray dspWeightCache;

    @SerializedName("assets")
    public List<Asset> assets;

    @SerializedName("materialType")
    public int materialType;

    @SerializedName("parameters")
    public AdParameters parameters;

    @SerializedName("sdkAdDetail")
    public SdkAdDetail sdkAdDetail;

    @SerializedName("adControl")
    public AdControl adControl;

    /**
     * Rewritten in place by applyClickParams, the same way as landingPageUrl.
     */
    @SerializedName("floatCardData")
    public String floatCardData;

    @SerializedName("viewMonitorUrls")
    public List<String> viewMonitorUrls;
    @SerializedName("clickMonitorUrls")
    public List<String> clickMonitorUrls;

    @SerializedName("playMonitorUrls")
    public List<String> playMonitorUrls;

    @SerializedName("stopMonitorUrls")
    public List<String> stopMonitorUrls;

    @SerializedName("finishMonitorUrls")
    public List<String> finishMonitorUrls;

    public int adPosition;

    public long sdkLoadTime;

    public long lastShowTime;

    @SerializedName("ex")
    public String extraData;

    public String adToken;

    // 点击区域
    @SerializedName("clickArea")
    public String clickArea;

    // 自动下载参数
    @SerializedName("autoStr")
    public String autoStr;

    /**
     * Comma-separated area names, matched by isNonAutoDownloadArea in the same way isClickArea
     * matches clickArea.
     */
    @SerializedName("nonAutoDownloadArea")
    public String nonAutoDownloadArea;

    // 不自动下载参数
    @SerializedName("nonAutoStr")
    public String nonAutoStr;

    public String getLandingId() {
        return landingId;
    }

    public void setAdFlag(String adFlag) {
        this.adFlag = adFlag;
    }

    public String getAdFlag() {
        return adFlag;
    }

    public List<String> getPlayMonitorUrls() {
        return playMonitorUrls;
    }

    public List<String> getStopMonitorUrls() {
        return stopMonitorUrls;
    }

    public List<String> getFinishMonitorUrls() {
        return finishMonitorUrls;
    }

    public void setLastShowTime(long showTime) {
        lastShowTime = showTime;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public String getExtraData() {
        return extraData;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public int getTargetType() {
        return targetType;
    }

    /**
     * Vertical is the default: a null parameters object, a null orientation or any value other
     * than "horizontal" all give true. TextUtils.equals compares null safely.
     */
    public boolean isVertical() {
        return parameters == null || !TextUtils.equals(parameters.orientation, "horizontal");
    }

    /**
     * targetType 2 marks a download ad, which switches both button-label methods onto the
     * install-state check.
     */
    public boolean isDownloadTarget() {
        return targetType == 2;
    }

    public VideoTemplateStyle getVideoTemplate() {

        if (sdkAdDetail != null) {
            return sdkAdDetail.videoTemplate;
        }

        return null;
    }

    // 判断是是否AA模版
    public boolean isAAEnabled() {
        return sdkAdDetail != null && sdkAdDetail.aaType == 1;
    }

    // 有弹窗样式且不是AA模版
    public boolean hasPopStyle() {
        // A non-empty popStyle is not enough by itself, because an ad with AA enabled never
        // reports a pop style.
        return parameters != null && !TextUtils.isEmpty(parameters.popStyle) && !isAAEnabled();
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getBrand() {
        return brand;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAdMark() {
        return adMark;
    }

    public String getUninstallText() {
        String str = parameters != null ? parameters.uninstallText : null;
        // Uses a built-in default label when parameters is null or the configured text is null or
        // empty; the two getters below follow the same rule.
        return TextUtils.isEmpty(str) ? "立即下载" : str;
    }

    public String getInstallButtonText() {
        String str = parameters != null ? parameters.installText : null;
        return TextUtils.isEmpty(str) ? "立刻查看" : str;
    }

    public String getDetailButtonText() {
        String str = parameters != null ? parameters.detailText : null;
        return TextUtils.isEmpty(str) ? "查看详情" : str;
    }

    public String getTemplateType() {
        return parameters != null ? parameters.templateType : null;
    }

    /**
     * materialType 3 marks video material; other values are not told apart here.
     */
    public boolean isVideoMaterial() {
        return materialType == 3;
    }

    /**
     * Returns the url of the first asset whose materialType is 1, or null when there is none. The
     * result can still be null if that asset has no url.
     */
    public String getImageUrl() {
        if (assets != null && assets.size() > 0) {
            for (Asset asset : assets) {
                if (asset.materialType == 1) {
                    return asset.url;
                }
            }
        }
        return null;
    }

    public String getAdToken() {
        return adToken;
    }

    public String getUpId() {
        return upId;
    }

    public String getValidationInfo() {
        // Gives null when there is no sdkAdDetail, otherwise the stored validationInfo as it is.
        return sdkAdDetail != null && sdkAdDetail.validationInfo != null ? sdkAdDetail.validationInfo : null;
    }

    /**
     * Never returns null: with no assets, or no asset of type 1, the list is empty. Null urls on
     * matching assets are added as they are.
     */
    public List<String> getImageAssetUrls() {
        List<String> imageUrls = new ArrayList<>();
        if (assets != null && assets.size() > 0) {
            for (Asset asset : assets) {
                if (asset.materialType == 1) {
                    imageUrls.add(asset.url);
                }
            }
        }
        return imageUrls;
    }

    /**
     * For non-download ads this returns buttonName as it is, which may be null, whereas
     * getButtonText falls back to the detail text. Both methods ask PackageUtils about install
     * state on every call.
     */
    public String getButtonLabel() {
        if (isDownloadTarget()) {
            if (PackageUtils.isInstalled(ContextHolder.getContext(), getPackageName())) {
                return getInstallButtonText();
            }
            return getUninstallText();
        }
        return buttonName;
    }

    public String getButtonText() {
        if (isDownloadTarget()) {
            if (PackageUtils.isInstalled(ContextHolder.getContext(), getPackageName())) {
                return getInstallButtonText();
            }
            return getUninstallText();
        }
        return getDetailButtonText();
    }

    /**
     * Spaces are removed before splitting, so " a, b ,c" becomes "a,b,c" and "b" matches. An empty
     * argument matches an empty token, as in "a,,b". A string of only commas, such as ",,", splits
     * into zero elements because Java drops trailing empties, and the length check catches that
     * case.
     */
    public boolean isClickArea(String clickArea) {
        if (TextUtils.isEmpty(this.clickArea)) {
            return false;
        } else {
            // replaceAll(" ", "") removes only space characters; tabs or other whitespace stay
            // inside the tokens and stop them from matching.
            String clickAreaStr = this.clickArea.replaceAll(" ", "");
            if (TextUtils.isEmpty(clickAreaStr)) {
                return false;
            }

            String[] arr = clickAreaStr.split(",");
            if (arr.length <= 0) {
                return false;
            }

            for (String s : arr) {
                if (TextUtils.equals(clickArea, s)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isNonAutoDownloadArea(String clickArea) {
        if (TextUtils.isEmpty(nonAutoDownloadArea)) {
            return false;
        } else {
            String clickAreaStr = nonAutoDownloadArea.replaceAll(" ", "");
            if (TextUtils.isEmpty(clickAreaStr)) {
                return false;
            }

            String[] arr = clickAreaStr.split(",");
            if (arr.length <= 0) {
                return false;
            }

            for (String s : arr) {
                if (TextUtils.equals(clickArea, s)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Needs exactly one '=' with text on both sides. "key = 1" gives ["key","1"], "a=b=c" gives
     * three parts and so null, and "key=" gives just ["key"] because the trailing empty string is
     * dropped, so it also returns null.
     */
    public String[] getAutoDownloadParams() {
        if (TextUtils.isEmpty(autoStr)) {
            return null;
        } else {
            String autoStrInner = autoStr.replaceAll(" ", "");
            if (TextUtils.isEmpty(autoStrInner)) {
                return null;
            } else {
                String[] params = autoStrInner.split("=");
                if (params.length != 2) {
                    return null;
                }
                return params;
            }
        }
    }

    /**
     * Applies the same parsing rule as getAutoDownloadParams to nonAutoStr.
     */
    public String[] getNonAutoDownloadParams() {
        if (TextUtils.isEmpty(nonAutoStr)) {
            return null;
        } else {
            String autoStrInner = nonAutoStr.replaceAll(" ", "");
            if (TextUtils.isEmpty(autoStrInner)) {
                return null;
            } else {
                String[] params = autoStrInner.split("=");
                if (params.length != 2) {
                    return null;
                }
                return params;
            }
        }
    }

    // 按点击事件替换落地页和浮层卡片数据中的下载参数
    public void applyClickParams(AdEvent event) {
        // Only CLICK_AUTO_DOWNLOAD and CLICK_NO_AUTO_DOWNLOAD change anything; any other event, or
        // null, leaves the object as it was.
        if (event == null) {
            return;
        }
        // Each branch returns early when its params are null, so landingPageUrl and floatCardData
        // are either both checked or both left alone.
        if (event == AdEvent.CLICK_AUTO_DOWNLOAD) {
            String[] params = getAutoDownloadParams();
            if (params == null) {
                return;
            }
            String landingPage = getLandingPageUrl();
            // Only a parameter already present is replaced; when params[0] is missing from the
            // landing page, that URL is left unchanged.
            if (UrlUtils.hasParam(landingPage, params[0])) {
                setLandingPageUrl(UrlUtils.replaceParam(landingPage, params[0], params[1]));
            }
            String floatCard = getFloatCardData();
            if (UrlUtils.hasParam(floatCard, params[0])) {
                setFloatCardData(UrlUtils.replaceParam(floatCard, params[0], params[1]));
            }
        }
        if (event == AdEvent.CLICK_NO_AUTO_DOWNLOAD) {
            String[] params = getNonAutoDownloadParams();
            if (params == null) {
                return;
            }
            String landingPage = getLandingPageUrl();
            if (UrlUtils.hasParam(landingPage, params[0])) {
                setLandingPageUrl(UrlUtils.replaceParam(landingPage, params[0], params[1]));
            }
            String floatCard = getFloatCardData();
            if (UrlUtils.hasParam(floatCard, params[0])) {
                setFloatCardData(UrlUtils.replaceParam(floatCard, params[0], params[1]));
            }
        }
    }

    public AdControl getAdControl() {
        return adControl;
    }

    /**
     * Returns the same cached array on later calls, so a caller that changes it also changes what
     * later calls get. When dspWeights is null or empty it returns null and caches nothing, so the
     * check runs again on the next call.
     */
    public JSONArray getDspWeightArray() {

        if (dspWeightCache != null) {
            return dspWeightCache;
        }

        if (adControl != null && adControl.dspWeights != null && adControl.dspWeights.size() > 0) {
            dspWeightCache = new JSONArray();
            for (int i = 0; i < adControl.dspWeights.size(); ++i) {
                DspWeight dspWeight = adControl.dspWeights.get(i);
                // Keys "dsp", "weight" and "placementId" match the @SerializedName names of
                // DspWeight.
                JSONObject weightObj = new JSONObject();
                try {
                    weightObj.put("dsp", dspWeight.dspName);
                    weightObj.put("weight", dspWeight.weight);
                    weightObj.put("placementId", dspWeight.placementId);
                    // put(i, ...) keeps each entry at the same index as its DspWeight. An entry
                    // whose put fails is logged and skipped, so that index is not filled.
                    dspWeightCache.put(i, weightObj);
                } catch (JSONException e) {
                    Logger.logException("BaseAdInfo", "getDspWeight:", e);
                }
            }
            return dspWeightCache;
        } else {
            return null;
        }
    }


    public String getActivityClassName() {
        return activityClassName;
    }

    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public String getPackageName() {
        return packageName;
    }


    public String getActionUrl() {
        return actionUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Takes the first asset whatever its materialType, unlike getImageUrl.
     */
    public String getFirstAssetUrl() {
        if (assets != null && assets.size() > 0) {
            return assets.get(0).url;
        }
        return null;
    }

    public List<String> getViewMonitorUrls() {
        return viewMonitorUrls;
    }

    public List<String> getClickMonitorUrls() {
        return clickMonitorUrls;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getJumpTargetType() {
        return jumpTargetType;
    }

    public String getClickArea() {
        return clickArea;
    }

    public String getAutoStr() {
        return autoStr;
    }

    public String getNonAutoDownloadArea() {
        return nonAutoDownloadArea;
    }

    public String getNonAutoStr() {
        return nonAutoStr;
    }

    public String getFloatCardData() {
        return floatCardData;
    }

    public long getAdId() {
        return adId;
    }

    public void setSdkLoadTime(long time) {
        this.sdkLoadTime = time;
    }

    public long getSdkLoadTime() {
        return this.sdkLoadTime;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public void setFloatCardData(String floatCardData) {
        this.floatCardData = floatCardData;
    }

    public AdParameters getParameters() {
        return parameters;
    }

    public void setAdToken(String adToken) {
        this.adToken = adToken;
    }

    /**
     * Stores only the class name, so this Serializable object keeps no reference to the Activity;
     * null clears the stored name.
     */
    public void setActivity(Activity activity) {
        setActivityClassName(activity != null ? activity.getClass().getName() : null);
    }

    public void setLandingId(String id) {
        landingId = id;
    }

    /**
     * Defaults to 1 when the value is missing or not an integer; a parsed value is returned
     * without any range check.
     */
    public int getSkipButtonMode() {
        int mode = 1;
        if (parameters != null && parameters.skipButtonMode != null) {
            try {
                mode = Integer.parseInt(parameters.skipButtonMode);
            } catch (Exception ignore) {
            }
        }
        return mode;
    }

    /**
     * The argument is the fallback: with skipButtonTime "5" this returns 5, and with "abc" or no
     * value it returns adWaitShowSkipTime unchanged.
     */
    public int parseSkipButtonTime(int adWaitShowSkipTime) {
        int skipTime = adWaitShowSkipTime;
        if (parameters != null && parameters.skipButtonTime != null) {
            try {
                skipTime = Integer.parseInt(parameters.skipButtonTime);
            } catch (Exception ignore) {
            }
        }
        return skipTime;
    }

    /**
     * Defaults to 2 when the value is missing, not an integer or negative: "-1" gives 2, "0" gives
     * 0 and "4" gives 4.
     */
    public int getCloseButtonTime() {
        int closeButtonShowTime = 2;
        if (parameters != null && parameters.closeButtonTime != null) {
            try {
                closeButtonShowTime = Integer.parseInt(parameters.closeButtonTime);
            } catch (Exception ignore) {
            }
        }
        return closeButtonShowTime >= 0 ? closeButtonShowTime : 2;

    }

    public String getH5Template() {
        return sdkAdDetail != null ? sdkAdDetail.h5Template : null;
    }

    public boolean isRewardVideoAutoSkip() {
        return sdkAdDetail != null ? sdkAdDetail.rewardVideoAutoSkip : false;
    }

    /**
     * The parsed skip time is scaled by 1000 before it is compared with playTime and showTime, so
     * those two must use a unit 1000 times finer. For a parsed value of 5 (5000): playTime 3000
     * returns false, and with playTime 10000, showTime 6000 returns true while 4000 returns false.
     * Values below -1 reach the final line and return rewardVideoAutoSkip.
     */
    public boolean checkExposeTime(long showTime, long playTime, int skipTime, boolean rewardVideoAutoSkip) {
        int adWaitShowSkipTime = parseSkipButtonTime(skipTime);
        // 0：立即可跳过
        if (adWaitShowSkipTime == 0) {
            return true;
        }

        // -1：不可跳过
        if (adWaitShowSkipTime == -1) {
            return false;
        }

        if (adWaitShowSkipTime > 0) {
            adWaitShowSkipTime = adWaitShowSkipTime * 1000;
            // A total play time shorter than the required wait means skipping is not allowed,
            // whatever showTime is.
            if (adWaitShowSkipTime > playTime) {
                return false;
            }

            return showTime >= adWaitShowSkipTime;
        }
        return rewardVideoAutoSkip;
    }

    /**
     * Create a copy.
     */
    public BaseAdInfo copy() {
        // Copies by writing this object to JSON and parsing it back, so the result is exactly a
        // BaseAdInfo even when called on a subclass. Any failure is logged and the method returns
        // null, so callers must handle a null copy.
        BaseAdInfo info = null;
        try {
            String dataStr = GsonHolder.getGson().toJson(this);
            info = GsonHolder.getGson().fromJson(dataStr, BaseAdInfo.class);
        } catch (Exception e) {
            Logger.logMessage("BaseAdInfo", e.getMessage());
        }
        return info;
    }

    /**
     * Returns the skip button mode when the skip time is -1 or above, otherwise 1. The "skipTime ==
     * -1" test widens "skipTime >= 0" to ">= -1".
     */
    public static int resolveCount(BaseAdInfo baseInfo, int defaultSkipTime) {
        // A null info gives 1. For a non-null info, a parsed skip time of -2 also gives 1, while
        // -1, 0 or any positive value returns getSkipButtonMode, which itself defaults to 1.
        if (baseInfo == null) {
            return 1;
        } else {
            int skipTime = baseInfo.parseSkipButtonTime(defaultSkipTime);
            if (skipTime >= 0 || skipTime == -1) {
                return baseInfo.getSkipButtonMode();
            } else {
                return 1;
            }

        }
    }
}
