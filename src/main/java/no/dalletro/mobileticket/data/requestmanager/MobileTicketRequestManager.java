package no.dalletro.mobileticket.data.requestmanager;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;

import no.dalletro.mobileticket.data.service.MobileTicketDataService;

/**
 * This class is the public API to run requests to get data handled by the
 * {@link MobileTicketDataService}.
 */
public final class MobileTicketRequestManager extends RequestManager {
	/**
	 * These values repeat the extras keys declared in MobileTicketRequestFactory.
	 */
	public static final String EXTRA_CODE = "no.dalletro.mobileticket.extras.code";
	public static final String EXTRA_DATA = "no.dalletro.mobileticket.extras.data";
	public static final String EXTRA_USER_ADD_EDIT_DATA = "no.dalletro.mobileticket.extras.userAddEditData";

    private static MobileTicketRequestManager instance;

    /**
     *
     * @param context The context that is performing the request
     * @return The current (or new if none is available) instance of the
     *         MobileTicketRequestManager
     */
    public static MobileTicketRequestManager getInstance(Context context) {
        // This lazy singleton has no synchronization. Only the context from the first call is
        // used, and later contexts are ignored.
        if (instance == null) {
            instance = new MobileTicketRequestManager(context);
        }

        return instance;
    }

    private MobileTicketRequestManager(Context context) {
        // Binds every request from this manager to MobileTicketDataService.
        super(context, MobileTicketDataService.class);
    }
}
