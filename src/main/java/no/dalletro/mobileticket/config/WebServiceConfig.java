package no.dalletro.mobileticket.config;

import no.dalletro.togital.app.BuildConfig;

/**
 * The ticket server's URLs. The base URL comes from the system property mobileticket.base_url
 * (default http://localhost:8080/) and always ends with "/".
 */
public class WebServiceConfig {

    public static final String BASE_URL = withSlash(System.getProperty("mobileticket.base_url", "http://localhost:8080/"));

    public static final String USER_API_URL = BASE_URL + "user";
    public static final String ZONE_API_URL = BASE_URL + "zone";
    public static final String BUS_STOP_API_URL = BASE_URL + "bus_stop";
    public static final String BUS_STOP_ROUTE_URL = BASE_URL + "bus_stop/route/";
    public static final String PRODUCT_API_URL = BASE_URL + "product";
    public static final String LINE_API_URL = BASE_URL + "line";
    public static final String FEE_API_URL = BASE_URL + "fee";
    public static final String TICKET_API_URL = BASE_URL + "ticket/";
    public static final String TICKET_ID_API_URL = BASE_URL + "ticket/id/";
    public static final String CARD_API_URL = BASE_URL + "card";
    public static final String COUNTY_API_URL = BASE_URL + "county";
    public static final String INFORMATION_API_URL = BASE_URL + "information";

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /** The store page of this app, opened when the server answers that an update is needed. */
    public static String getUpdateUrl() {
        return AppConfig.getPlayStoreUrl(BuildConfig.APPLICATION_ID);
    }
}
