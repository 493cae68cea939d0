/*
 * Hosts a swipeable pager with one ticket list per list type from AppConfig and drives ticket
 * syncing and activation around it. Selecting a page reloads that list, and both page changes and
 * onResume call refreshLists. refreshLists sends a login request, then sends each stored active
 * ticket as an add-ticket request through the inherited requestManager, with pendingRequests
 * tracking what was sent. List fragments report bound tickets through onTicketBound. handleTicket
 * then invalidates expired tickets, or activates and submits those whose validity time has passed.
 * onActivityResult turns results from the activation and ticket screens into navigation or an
 * error dialog with code 103.
 */
package no.dalletro.mobileticket.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;

import no.dalletro.dialogs.ErrorDialogFragment;
import no.dalletro.mobileticket.BaseFragment;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.data.factory.FeeListJsonFactory;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.data.provider.util.ProviderCriteria;
import no.dalletro.mobileticket.data.requestmanager.MobileTicketRequestFactory;
import no.dalletro.mobileticket.dialogs.GeneralOkCancelDialog;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRConnectionUtil;
import no.dalletro.util.RRCryptoUtil;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRMessage;
import no.dalletro.util.RRUUIDManager;

import org.json.JSONException;

/**
 * Pager for the ticket list types.
 */
public final class Fragment_TicketsPager_ListTypes extends BaseFragment implements ViewPager.OnPageChangeListener, Fragment_Tickets_List.OnCreateActivationRequest {

    public static final String TAG = Fragment_TicketsPager_ListTypes.class.getSimpleName();
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Holds the list fragments made by SectionsPagerAdapter.getItem, indexed by page position.
     * Each onViewCreated recreates it empty.
     */
    private ArrayList<Fragment_Tickets_List> listFragments;
    private PagerTabStrip titleStrip;
    /**
     * The page last selected. refreshList skips reloading it, and onPageSelected updates it only
     * after reloading the newly selected page.
     */
    private int currentPage = 0;
    /**
     * Created in onCreate. It supplies the stored credentials and user for the login, add-ticket
     * requests and ticket query, so it must exist before onResume.
     */
    private SharedPrefsConfig sharedPrefsConfig;

    public static Fragment_TicketsPager_ListTypes newInstance() {
        return new Fragment_TicketsPager_ListTypes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefsConfig = new SharedPrefsConfig(getActivity());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.parent_fragment_swipe_title, container, false);
    }


    @Override public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        listFragments = new ArrayList<Fragment_Tickets_List>();

        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Tilts each page around its vertical axis by -30 degrees per page of offset. The page to
        // the left (position -1) turns 30 degrees, the centred page (0) stays flat, and the page
        // to the right (1) turns -30 degrees.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            @SuppressLint("NewApi")
            public void transformPage(View view, float position) {
                view.setRotationY(position * -30);
            }
        });

        titleStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_title_strip);
        titleStrip.setDrawFullUnderline(false);
        // The indicator colour follows the page: position 0 at first, then the selected position
        // in onPageSelected.
        titleStrip.setTabIndicatorColorResource(AppConfig.FragmentPagerLists.getIndicatorColorResource(getActivity(), 0));
        titleStrip.setBackgroundColor(AppConfig.FragmentPagerLists.getBackgroundColor(getActivity()));
        titleStrip.setTextSpacing(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The list reloads before currentPage changes, because refreshList ignores the page it
        // takes to be current. The login and stored-ticket sync then runs on every page change.
        refreshList(position);
        refreshLists();

        currentPage = position;
        titleStrip.setTabIndicatorColorResource(AppConfig.FragmentPagerLists.getIndicatorColorResource(getActivity(), position));

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override public void onDestroy() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Reloads a list's loader only when that position already has a fragment in listFragments and
     * is not the current page. Any exception during the reload is swallowed, leaving that list as
     * it was.
     */
    private void refreshList(int position) {
        if (listFragments.size() > 0) {

            Fragment_Tickets_List asyncQueryListFragment;
            if (position < listFragments.size() && position != currentPage) {
                try {
                    asyncQueryListFragment = listFragments.get(position);
                    asyncQueryListFragment.reloadLoader(position);

                    //#DEBUG
                    if (AppConfig.isDebug()) {
                        Context ctx = getActivity();
                        if (ctx != null) {
                            CharSequence text = "Refresh list " + position;
                            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ignored) {
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.isDebug()) {
            Context ctx = getActivity();
            if (ctx != null) {
                CharSequence text = "Refresh list onResume" + currentPage;
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs the login and stored-ticket sync on each resume as well as on page changes.
        refreshLists();
    }

    /**
     * Login is queued first, then each stored active ticket is sent for activation. Both go
     * through the inherited requestManager with this fragment as listener.
     */
    public void refreshLists() {
        requestLogin();
        activateStoredTickets();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2003 comes from the activation flow. Result 3002 switches to the first page
        // and launches the returned Intent under code 2002, so its result comes back to the 2002
        // branch below. Result 3003 means ticket or payload data was missing and shows error code
        // 103.
        if (2003 == requestCode) {
            switch (resultCode) {

                case 3002: {

                    viewPager.setCurrentItem(0);
                    startActivityForResult(data, 2002);
                    break;
                }
                case 3003: {
                    CrashlyticsManager.logMessageSafely("Activiating ticket: Ticket/payload data is missing: 103");
                    if (getActivity() != null) {
                        // Shown through the child fragment manager only while attached, because
                        // the strings and managers need an activity.
                        GeneralOkCancelDialog dialog = GeneralOkCancelDialog.newInstance(getString(R.string.title_general_error), getString(R.string.dialog_error_title_error_code, 103) + "\n" + getString(R.string.error_could_not_open_ticket), false);
                        dialog.show(getChildFragmentManager(), "error payload");
                    }
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else if (2002 == requestCode && resultCode == 3003) {
            // A 2002 result of 3003 gets the same missing-data dialog. Any other 2002 result goes
            // to the superclass through the final else.
            CrashlyticsManager.logMessageSafely("Opening ticket: Ticket/payload data is missing: 103");
            if (getActivity() != null) {
                GeneralOkCancelDialog dialog = GeneralOkCancelDialog.newInstance(getString(R.string.title_general_error), getString(R.string.dialog_error_title_error_code, 103) + "\n" + getString(R.string.error_could_not_open_ticket), false);
                dialog.show(getChildFragmentManager(), "error payload");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestLogin() {

        // While offline nothing happens: no login request is sent and no error is shown.
        if (RRConnectionUtil.isNetworkConnected(getActivity())) {

            String userName = sharedPrefsConfig.getUsername();
            String userPwd = sharedPrefsConfig.getPassword();
            String deviceHash = RRUUIDManager.getDeviceIdHash(getActivity());
            String publicKey = null;

            try {
                // Any of the three key failures is reported and leaves publicKey null. That leads
                // to the security error dialog below instead of a login request.
                publicKey = RRCryptoUtil.getPublicKey(getActivity());
            } catch (NoSuchAlgorithmException e) {
                CrashlyticsManager.reportException(e);
            } catch (InvalidKeySpecException e) {
                CrashlyticsManager.reportException(e);
            } catch (IOException e) {
                CrashlyticsManager.reportException(e);
            }

            if (publicKey != null) {

                final Request request;
                // The request from createType6(1) carries the stored user name, password, device
                // hash and public key as extras.
                request = MobileTicketRequestFactory.createType6(1);

                request.put("no.dalletro.mobileticket.extras.userName", userName);
                request.put("no.dalletro.mobileticket.extras.userPwd", userPwd);
                request.put("no.dalletro.mobileticket.extras.deviceHash", deviceHash);
                request.put("no.dalletro.mobileticket.extras.publicKey", publicKey);

                // An identical request that is still running is not sent again. Otherwise the
                // request runs with this fragment as listener and is added to the inherited
                // pendingRequests list, which is created on first use.
                if (!requestManager.isRequestInProgress(request)) {
                    requestManager.execute(request, this);

                    if (pendingRequests == null) {
                        pendingRequests = new ArrayList<Request>();
                    }

                    pendingRequests.add(request);
                }
            } else {

                final DialogFragment errorDialog = ErrorDialogFragment.newInstance(getString(R.string.dialog_error_title_application_error), getString(R.string.dialog_error_application_security_error_message), null, null, false, false
                                                                                   );
                errorDialog.setCancelable(true);
                if (getActivity() != null) {
                    errorDialog.show(getActivity().getSupportFragmentManager(), "errormessage");

                }
            }
        }

    }

    /**
     * Only mode 9 is handled; any other mode does nothing. Mode 9 parses the ticket's order lines
     * into fees and gets an add-ticket request from the factory, passing pendingRequests and the
     * stored credentials. It adds the device hash and registers this fragment as listener before
     * executing. A JSON error is reported and shown to the user, and the request is never
     * executed.
     */
    private void startTicketRequest(int mode, Ticket ticket) {

        switch (mode) {

            case 9: {

                final Request request;
                TicketDataContainer ticketDataContainer = new TicketDataContainer();
                ticketDataContainer.ticket = ticket;

                try {
                    ticketDataContainer.fees = FeeListJsonFactory.parse(ticket.orderLines, false, ticket.routeId, ticket.lineId, ticket.productId);
                    request = MobileTicketRequestFactory.getOrCreateAddTicketRequest(pendingRequests, sharedPrefsConfig.getUsername(), sharedPrefsConfig.getPassword(), ticketDataContainer);
                    request.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(getActivity()));
                    requestManager.addRequestListener(this, request);
                    requestManager.execute(request, this);
                } catch (JSONException e) {
                    CrashlyticsManager.reportException(e);
                    RRMessage.show(getActivity(), getString(R.string.dialog_error_title_ticket_error), getString(R.string.dialog_error_ticket_error_message), null);
                }


                break;
            }
        }
    }

    /**
     * Builds the same add-ticket request as mode 9 of startTicketRequest, but flags it as coming
     * from the background offline activation service. It executes the request before adding this
     * fragment as listener. A JSON error is reported, and logged only in debug builds, with
     * nothing shown to the user.
     */
    private void activateOfflineTicket(Ticket ticket) {
        final Request request;
        TicketDataContainer ticketDataContainer = new TicketDataContainer();
        ticketDataContainer.ticket = ticket;

        try {
            ticketDataContainer.fees = FeeListJsonFactory.parse(ticket.orderLines, false, ticket.routeId, ticket.lineId, ticket.productId);
            request = MobileTicketRequestFactory.getOrCreateAddTicketRequest(pendingRequests, sharedPrefsConfig.getUsername(), sharedPrefsConfig.getPassword(), ticketDataContainer);
            request.put("no.dalletro.mobileticket.extras.deviceHash", RRUUIDManager.getDeviceIdHash(getActivity()));
            request.put("no.dalletro.mobileticket.extras.isRequestFromBackgroundOfflineActivationService", true);

            requestManager.execute(request, this);
            requestManager.addRequestListener(this, request);

        } catch (JSONException e) {
            CrashlyticsManager.reportException(e);
            if (AppConfig.isDebug()) {
                Log.d("ActivatingOfflineTicket", e.getMessage());
            }
        }
    }

    /**
     * Activated tickets are invalidated once their validity time has passed. Tickets flagged
     * expired are invalidated whenever their state is not 2.
     */
    private void handleTicket(Ticket ticket) {

        // Splits into three cases: active and not expired, flagged expired, and neither. The first
        // two can only invalidate the ticket, and the last can only activate it.
        if (1 == ticket.getActivationState() || 1 == ticket.getTicketExpired()) {
            if (1 == ticket.getActivationState()
                    && 1 != ticket.getTicketExpired()) {

                boolean reactivateIfInactive = false;
                boolean returnLastPossibleTime = false;
                boolean returnFirstPossibleTime = false;

                // With all three flags false, the returned calendar is compared with the current
                // time. Once now is after it, the ticket is invalidated and saved.
                Calendar cal = Ticket.getValidityCalendar(getActivity(), ticket, reactivateIfInactive, returnLastPossibleTime, returnFirstPossibleTime);

                if (Calendar.getInstance()
                            .after(cal)) {
                    ticket.invalidateAndSave(getActivity());
                }

            } else if (ticket.getTicketExpired() == 1) {
                if (ticket.internalCurrentState != 2) {
                    ticket.invalidateAndSave(getActivity());
                }
            }
        } else {

            boolean reactivateIfInactive = false;
            boolean returnLastPossibleTime = false;
            boolean returnFirstPossibleTime = false;

            Calendar cal = Ticket.getValidityCalendar(getActivity(), ticket, reactivateIfInactive, returnLastPossibleTime, returnFirstPossibleTime);

            // Rule for activation depends solely on time
            boolean shouldActivate = Calendar.getInstance()
                    .after(cal);

            if (shouldActivate) {

                // A payload that fails verification is only logged; the ticket is still activated.
                ticket.verifyPayload(getActivity(), Fragment_TicketsPager_ListTypes.TAG);


                // The activation time stored is the validity calendar's time, not the current
                // time. Example: if the calendar gives 08:00 and this runs at 08:05, the ticket is
                // activated with 08:00 as its creation time.
                String creationTime = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", Ticket.getValidityCalendar(getActivity(), ticket, false, false, false));
                ticket.activateAndSave(getActivity(), creationTime);

                // The newly activated ticket is then submitted through mode 9.
                startTicketRequest(9, ticket);
            }
        }
    }

    /**
     * Queries the ticket provider with the active-ticket criteria for the stored user and sends an
     * offline activation request for each match. An empty result sends nothing. It needs an
     * attached activity for the content resolver.
     */
    private void activateStoredTickets() {

        ProviderCriteria userActiveCriteria = RRDbHandling.TicketHandling.userActiveCriteria(sharedPrefsConfig.getUser().id);
        ArrayList<Ticket> tickets = RRDbHandling.TicketHandling.cursorToTickets(getActivity().getContentResolver()
                                                                                    .query(
                                                                                          MobileTicketContent.DBticket.CONTENT_URI,
                                                                                          null,
                                                                                          userActiveCriteria.getSelection(), userActiveCriteria.getSelectionArgs(),
                                                                                          null
                                                                                                  ));

        final int size = tickets.size();

        for (int i = 0; i < size; i++) {
            Ticket ticket = tickets.get(i);

            CrashlyticsManager.logMessageSafely("Activating ticket: " + ticket.toString());
            activateOfflineTicket(ticket);
        }
    }

    @Override
    public void onTicketBound(Ticket ticket) {
        handleTicket(ticket);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the
     * sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment_Tickets_List fragment;
            final Bundle args = new Bundle();
            args.putInt("fragment_pager_position", position);

            if (listFragments.size() - 1 == position) {
                fragment = listFragments.get(position);
            } else {
                fragment = Fragment_Tickets_List.newInstance(args);


                if (!listFragments.contains(fragment) && listFragments.size() > position) {
                    fragment = Fragment_Tickets_List.newInstance(args);
                    listFragments.add(position, fragment);
                } else {
                    listFragments.add(fragment);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per configured list type.
            return AppConfig.FragmentPagerLists.getListTypes().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return AppConfig.FragmentPagerLists.getTitle(getActivity(), position);
        }
    }
}
