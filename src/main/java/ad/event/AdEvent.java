/*
 * The two kinds of ad click, with or without automatic download.
 */
package ad.event;

public enum AdEvent {
    CLICK_AUTO_DOWNLOAD,
    CLICK_NO_AUTO_DOWNLOAD
}
