package no.dalletro.mobileticket.config;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import no.dalletro.togital.app.R;

/**
 * The app's build-time switches: which setup downloads run, which purchase flow and tools the
 * screens offer, and the ticket tabs. Base class of SharedPrefsConfig.
 */
public class AppConfig {

    /** Download the zones during setup, and hand their names to the bus stop request. */
    public static final boolean showParking = true;
    /** Download and check the bus stops during setup. */
    public static final boolean showValueCard = true;
    /** Download and check the lines of every product during setup. */
    public static final boolean enableNetworkLogging = true;
    /** Check the bus stop search table during setup. */
    public static final boolean showPeriodTickets = true;
    /**
     * The products open the stop search purchase screen instead of the step by step one. Off: only the
     * step by step purchase sells period tickets and value cards; stop search opens from the map tool,
     * a ticket's menu and the favourite.
     */
    public static final boolean enableMapView = false;
    /** The welcome screen offers the preview of the app. */
    public static final boolean PREVIEW_ENABLED = true;
    /** An application error clears the settings and ends the app instead of restarting setup. */
    public static final boolean showFavorites = false;
    /** After an application error that does not end the app, the main screen opens. */
    public static final boolean showCoupons = false;
    /** Debug header and mock-data footer stubs; this app has neither layout. */
    public static final boolean enableDebugLogging = false;
    public static final boolean enableMockData = false;

    /** Where the map opens: the default location of SharedPrefsConfig. */
    public static final LatLng DEFAULT_MAP_CENTER = new LatLng(58.144984753793, 7.9904901773165);

    /** The product (server id) used where none is chosen. */
    public static final String defaultTicketType = "1";

    public static boolean isDebug() {
        return false;
    }

    public static boolean isLogEnabled() {
        return false;
    }

    /** Verbose logging and retry toasts. */
    public static boolean verboseDebug() {
        return false;
    }

    public static boolean isCreditCardTextHidden() {
        return false;
    }

    public static int getHeaderLayout() {
        return 0;
    }

    public static int getFooterLayout() {
        return 0;
    }

    public static String getPlayStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static class App {

        /** The purchase flow starts with the direction chooser. */
        public static boolean startsWithDirectionChooser() {
            return false;
        }

        /** The purchase flow starts with the line chooser. */
        public static boolean startsWithLineChooser() {
            return true;
        }

        /** The stop to stop purchase shows the from stop only. */
        public static boolean fromSpinnerOnly() {
            return false;
        }

        /** Subtitles on the tools, and adult plus child counts converted to a family ticket. */
        public static boolean showAppBanner() {
            return true;
        }

        public static boolean hideProfileTabs() {
            return false;
        }

        /** Tickets are removed on start while no ticket data has been stored. */
        public static boolean appNameKey() {
            return true;
        }

        /** The tools on the product list: map, web timetable, travel planner app and web. */
        public static Integer[] getToolIds() {
            return new Integer[]{6001, 6003, 6004, 6005};
        }

        public static String getTimeTableUrl() {
            return WebServiceConfig.BASE_URL + "timetable";
        }

        public static String getLogoLinkUrl() {
            return WebServiceConfig.BASE_URL;
        }
    }

    /** The tabs of the ticket list: active, not yet activated, and expired or invalid tickets. */
    public static class FragmentPagerLists {

        /** Ticket.STATE_ACTIVE; STATE_VALID; STATE_EXPIRED and STATE_INVALID. */
        private static final Integer[][] TICKET_STATES = {{1}, {0}, {2, 3}};
        private static final int[] TITLES = {
                R.string.tickets_tab_active, R.string.tickets_tab_inactive, R.string.tickets_tab_expired};
        private static final int[] INDICATOR_COLORS = {
                R.color.holo_green_dark, R.color.holo_blue_dark, R.color.holo_orange_dark};
        private static final String[] PRODUCT_TYPE_CODES = {
                "single_ticket", "transfer_ticket", "period_ticket_30_day", "value_card"};

        public static Integer[][] getListTypes() {
            return TICKET_STATES;
        }

        public static String getTitle(Context context, int position) {
            return context.getString(TITLES[position]);
        }

        public static int getIndicatorColorResource(Context context, int position) {
            return INDICATOR_COLORS[position];
        }

        public static int getBackgroundColor(Context context) {
            return context.getResources().getColor(R.color.white);
        }

        public static String[] getProductTypeCodes(Context context, int position) {
            return PRODUCT_TYPE_CODES;
        }

        public static Integer[] getTicketStates(Context context, int position) {
            return TICKET_STATES[position];
        }
    }
}
