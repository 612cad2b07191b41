/*
 * Application class that hands the base CommonApplication its crash-report toast text, project
 * name and analytics tracker config through three overrides. It also maps feed group ids to short
 * names used in analytics events.
 */
package com.melvirix.vkgames;

import com.calvotor.common_lib.CommonApplication;
import com.melvirix.vkgames.utils.VkHelper;

import org.acra.annotation.ReportsCrashes;

/**
 * Приложение: отчёты о падениях (ACRA) и аналитика настраиваются в CommonApplication.
 */
@ReportsCrashes(formKey = "")
public class MainApplication extends CommonApplication {

    @Override
    protected int getAcraResToastText() {
        return R.string.acra_toast_text;
    }

    @Override
    protected String getAcraProjectName() {
        return "vkgames";
    }

    @Override
    protected int getGlobalTrackerXml() {
        return R.xml.global_tracker;
    }

    /**
     * Короткое имя ленты для событий аналитики; у неизвестной ленты это её id.
     */
    public static String getGAFeedName(long groupId) {
        if (groupId == VkHelper.OWN) {
            return "Own";
        } else if (groupId == VkHelper.OWN_ADS) {
            return "OwnAds";
        } else if (groupId == VkHelper.GAMES_INFORMER_ID) {
            return "GamesInformer";
        } else if (groupId == VkHelper.GAMES_ID) {
            return "Games";
        } else if (groupId == VkHelper.LIVETV_ID) {
            return "LiveTV";
        }
        // Any id not matched above, including a negative one, comes back as its decimal text, so
        // 12345 gives "12345" and -7 gives "-7".
        return Long.toString(groupId);
    }
}
