/*
 * Acts as the DataDroid request service for the ticket app. A caller sends a Request whose integer
 * type is one of the codes below, and getOperationForType turns that code into a new Operation
 * object. The string constants are the Bundle keys that operations and their callers use for
 * parameters and results. Work runs on at most three worker threads. When an operation fails with
 * a CustomRequestException, onCustomRequestException turns the exception's cause into a result
 * Bundle holding the DataDroid error value 3 and, where the cause supplies them, a status code and
 * a data string.
 */
package no.dalletro.mobileticket.data.service;

import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import no.dalletro.android.contract.Contract;
import no.dalletro.mobileticket.data.operation.BusStopListOperation;
import no.dalletro.mobileticket.data.operation.CardOperation;
import no.dalletro.mobileticket.data.operation.CountyListOperation;
import no.dalletro.mobileticket.data.operation.FeeListOperation;
import no.dalletro.mobileticket.data.operation.InformationOperation;
import no.dalletro.mobileticket.data.operation.LineListOperation;
import no.dalletro.mobileticket.data.operation.ProductListOperation;
import no.dalletro.mobileticket.data.operation.SagaGetVehiclesPositionOperation;
import no.dalletro.mobileticket.data.operation.TicketActivateOperation;
import no.dalletro.mobileticket.data.operation.TicketAddTicketOperation;
import no.dalletro.mobileticket.data.operation.TicketListOperation;
import no.dalletro.mobileticket.data.operation.UserOperation;
import no.dalletro.mobileticket.data.operation.UserRegisterOperation;
import no.dalletro.mobileticket.data.operation.UserResetPasswordOperation;
import no.dalletro.mobileticket.data.operation.UserUpdateOperation;
import no.dalletro.mobileticket.data.operation.ZoneListOperation;
import no.dalletro.mobileticket.exception.RestClientException;

public final class MobileTicketDataService extends RequestService {

    public static final String EXTRA_RESPONSE = "no.dalletro.mobileticket.extras.response";

    // User operation extras
    public static final String EXTRA_USER_NAME = "no.dalletro.mobileticket.extras.userName";
    /**
     * Credentials and profile values for the user operations; the keys are plain strings, so a
     * sender and an operation match only if both use these exact constants.
     */
    public static final String EXTRA_USER_PWD = "no.dalletro.mobileticket.extras.userPwd";
    public static final String EXTRA_USER_PIN = "no.dalletro.mobileticket.extras.userPin";
    public static final String EXTRA_USER_EMAIL = "no.dalletro.mobileticket.extras.userEmail";
    public static final String EXTRA_USER_PHONE = "no.dalletro.mobileticket.extras.userPhone";
    public static final String EXTRA_GET_USER_DATA = "no.dalletro.mobileticket.extras.getUserData";
    public static final String EXTRA_USER_REQUEST_TYPE = "no.dalletro.mobileticket.extras.userRequestType";
    public static final String EXTRA_USER_RETURN_FORMAT = "no.dalletro.mobileticket.extras.userReturnFormat";
    public static final String EXTRA_USER_PAYMENT = "no.dalletro.mobileticket.extras.userPayment";

    // Bus stop list operation extras
    public static final String EXTRA_BUS_STOP_RETURN_FORMAT = "no.dalletro.mobileticket.extras.busStopReturnFormat";

    // Zone list operation extras
    public static final String EXTRA_ZONE_RETURN_FORMAT = "no.dalletro.mobileticket.extras.zoneReturnFormat";

    // Fee list operation extras
    public static final String EXTRA_COUNTY_RETURN_FORMAT = "no.dalletro.mobileticket.extras.countyReturnFormat";
    public static final String EXTRA_GET_TICKET_PRICE_LIST = "no.dalletro.mobileticket.extras.getTicketPriceList";
    public static final String EXTRA_TICKET_PRICE_LIST_FROM_ZONE = "no.dalletro.mobileticket.extras.ticketPriceListFromZone";
    public static final String EXTRA_TICKET_PRICE_LIST_TO_ZONE = "no.dalletro.mobileticket.extras.ticketPriceListToZone";
    public static final String EXTRA_TICKET_PRICE_LIST_PAYMENT = "no.dalletro.mobileticket.extras.ticketPriceListPayment";

    // User operation extras - HTTP Method
    public static final String EXTRA_HTTP_METHOD = "no.dalletro.mobileticket.extras.http.method";

    // Log
    public static final String EXTRA_LOG_MESSAGE = "no.dalletro.mobileticket.extras.log.sMessage";

    public static final String EXTRA_IS_REQUEST_FROM_BACKGROUND_OFFLINE_ACTIVATION_SERVICE = "no.dalletro.mobileticket.extras.isRequestFromBackgroundOfflineActivationService";

    public static final String EXTRA_SAGA_CUSTOMER_ID = "no.dalletro.mobileticket.extras.saga_customer_id";
    public static final String EXTRA_SAGA_USERNAME = "no.dalletro.mobileticket.extras.saga_username";
    public static final String EXTRA_SAGA_PASSWORD = "no.dalletro.mobileticket.extras.saga_password";

    // Ticket, bus stop and user CRUD extras
    public static final String EXTRA_CRUD_TICKET_DELETE_USER_ID = "no.dalletro.mobileticket.extras.crudTicketDeleteUserId";
    public static final String EXTRA_CRUD_TICKET_DELETE_TICKET_ID_LIST = "no.dalletro.mobileticket.extras.crudTicketDeleteTicketIdList";
    public static final String EXTRA_CRUD_TICKET_ADD_FROM_ZONE_ID = "no.dalletro.mobileticket.extras.crudTicketAddFromZoneId";
    public static final String EXTRA_CRUD_TICKET_ADD_TO_ZONE_ID = "no.dalletro.mobileticket.extras.crudTicketAddToZoneID";
    public static final String EXTRA_CRUD_TICKET_ADD_FROM_BUS_STOP_SERVER_ID = "no.dalletro.mobileticket.extras.crudTicketAddFromBustStopServerId";
    public static final String EXTRA_CRUD_TICKET_ADD_TO_BUS_STOP_SERVER_ID = "no.dalletro.mobileticket.extras.crudTicketAddToBustStopServerId";
    public static final String EXTRA_CRUD_TICKET_ADD_ORDER_LINES = "no.dalletro.mobileticket.extras.crudTicketAddOrderLines";
    public static final String EXTRA_CRUD_TICKET_ADD_TICKET_DATA = "no.dalletro.mobileticket.extras.crudTicketAddTicketData";
    public static final String EXTRA_CRUD_TICKET_ACTIVATE_ID = "no.dalletro.mobileticket.extras.crudTicketActivateId";
    public static final String EXTRA_CRUD_TICKET_ACTIVATE_TIME_STAMP = "no.dalletro.mobileticket.extras.crudTicketActivateTimeStamp";
    public static final String EXTRA_CRUD_TICKET_PHONE = "no.dalletro.mobileticket.extras.crudTicketPhone";
    public static final String EXTRA_CRUD_TICKET_USERNAME = "no.dalletro.mobileticket.extras.crudTicketUsername";
    public static final String EXTRA_CRUD_TICKET_PWD = "no.dalletro.mobileticket.extras.crudTicketPwd";
    public static final String EXTRA_CRUD_TICKET_PAYMENT = "no.dalletro.mobileticket.extras.crudTicketPayment";
    public static final String EXTRA_CRUD_BUS_STOP_LIST_ZONE_NAMES = "no.dalletro.mobileticket.extras.crudBusStopListZoneNames";
    public static final String EXTRA_CRUD_USER_ADD_USER_DATA = "no.dalletro.mobileticket.extras.crudUserAddUserData";

    // Card data extras
    public static final String EXTRA_CARD_REDIRECT_URL = "no.dalletro.mobileticket.extras.cardRedirectUrl";

    // Information data extras
    public static final String EXTRA_DEVICE_HASH = "no.dalletro.mobileticket.extras.deviceHash";
    public static final String EXTRA_PUBLIC_KEY = "no.dalletro.mobileticket.extras.publicKey";

    // Responses
    public static final String EXTRA_SAGA_RESULT = "no.dalletro.mobileticket.extras.saga_result";

    private static final String TAG = MobileTicketDataService.class.getSimpleName();

    // Maximum number of worker threads
    private static final int MAX_THREADS = 3;

    // Operation codes
    public static final int OP_USER = 0;
    /**
     * Request type codes that getOperationForType matches on; 4 and 9 lead to the same operation
     * class, and so do 6 and 10.
     */
    public static final int OP_USER_UPDATE = 1;
    public static final int OP_BUS_STOP_LIST = 2;
    public static final int OP_ZONE_LIST = 3;
    public static final int OP_TICKET_ACTIVATE = 4;
    public static final int OP_FEE_LIST = 5;
    public static final int OP_TICKET_LIST = 6;
    public static final int OP_COUNTY_LIST = 7;
    public static final int OP_TICKET_ADD_TICKET = 8;
    public static final int OP_TICKET_ACTIVATE_ALT = 9;
    public static final int OP_TICKET_LIST_ALT = 10;
    public static final int OP_USER_ALT = 11;
    public static final int OP_USER_RESET_PASSWORD = 12;
    /**
     * Codes 14 to 18 and 21 have no named constant here; getOperationForType matches them as bare
     * numbers, so a new constant must avoid those values.
     */
    public static final int OP_USER_LOGIN = 13;

    public static final String EXTRA_REQUEST_ID = "no.dalletro.mobileticket.service.extras.requestId";



    /**
     * Built through Contract.extraName rather than written out like the other keys, so its text
     * depends on that helper.
     */
    public static final String CONTRACT_INFORMATION_RESPONSE = Contract.extraName("INFORMATION_RESPONSE");

    /**
     * How many worker threads the service may run at once (3).
     */
    @Override
    protected int getMaximumNumberOfThreads() {
        return MAX_THREADS;
    }

    /**
     * Picks the Operation with a single switch and creates a new instance on every call, so no
     * operation object is shared between requests or worker threads. A code that no case lists,
     * such as 19 or 20, leaves operation null, and null is returned.
     */
    @Override
    public Operation getOperationForType(int requestType) {
        Operation operation = null;
        switch (requestType) {
            // The switch makes no distinction between 4 and 9; both get the same operation class.
            case OP_TICKET_ACTIVATE:
            case OP_TICKET_ACTIVATE_ALT:
                operation =  new TicketActivateOperation();
                break;
            case OP_FEE_LIST :
                operation = new FeeListOperation();
                break;
            case OP_COUNTY_LIST :
                operation = new CountyListOperation();
                break;
            // 15 and 16 are matched as literals and create the product list and line list
            // operations.
            case 15 :
                operation = new ProductListOperation();
                break;
            case 16 :
                operation = new LineListOperation();
                break;
            case OP_TICKET_LIST :
            case OP_TICKET_LIST_ALT :
                operation = new TicketListOperation();
                break;
            // Types 0, 11 and 13 (the login) all go to UserOperation; registration (14) goes to
            // UserRegisterOperation.
            case OP_USER :
            case OP_USER_ALT :
            case OP_USER_LOGIN :
                operation = new UserOperation();
                break;
            case OP_USER_UPDATE :
                operation =  new UserUpdateOperation();
                break;
            case OP_USER_RESET_PASSWORD :
                operation = new UserResetPasswordOperation();
                break;

            case OP_TICKET_ADD_TICKET :
                operation =  new TicketAddTicketOperation();
                break;
            case OP_ZONE_LIST :
                operation = new ZoneListOperation();
                break;
            case OP_BUS_STOP_LIST :
                operation = new BusStopListOperation();
                break;
            case 14:
                operation = new UserRegisterOperation();
                break;
            // Each value appears in only one case, so the order of these cases does not change the
            // result.
            case 18:
                operation = new CardOperation();
                break;
            case 17:
                operation = new SagaGetVehiclesPositionOperation();
                break;
            case 21:
                operation = new InformationOperation();
                break;
        }
        return operation;
    }

    /**
     * Builds the result Bundle for a failed operation from the exception's cause. Every branch
     * stores 3 under the DataDroid error key; only the code and data entries differ. For example,
     * a ConnectionException cause with status 404 gives error 3, code 404 and that exception's
     * message as data.
     */
    @Override
    protected Bundle onCustomRequestException(Request request, CustomRequestException cre) {
        Bundle data = new Bundle();
        // A null cause, or a cause of any other type, fails both instanceof tests and lands in the
        // last branch.
        if (cre.getCause() instanceof ConnectionException) {
            ConnectionException conEx = (ConnectionException) cre.getCause();
            data.putInt("com.foxykeep.datadroid.extra.error",
                    3);
            data.putInt("no.dalletro.mobileticket.extras.code", conEx.getStatusCode());
            data.putString("no.dalletro.mobileticket.extras.data", conEx.getMessage());
        } else if (cre.getCause() instanceof RestClientException) {
            RestClientException conEx = (RestClientException) cre.getCause();
            data.putInt("com.foxykeep.datadroid.extra.error",
                    3);
            data.putInt("no.dalletro.mobileticket.extras.code", conEx.getCode());
            data.putString("no.dalletro.mobileticket.extras.data", conEx.getData());
        } else {
            data.putInt("com.foxykeep.datadroid.extra.error",
                    3);
            data.putString("no.dalletro.mobileticket.extras.data", cre.getMessage());
        }
        // A new Bundle is built on each call, so nothing from one failure carries into the next.
        return data;
    }

}
