/*
 * Builds DataDroid Request objects for the request service, each tagged with one of the integer
 * type codes. The createTypeN methods return a Request that carries only its type. Each
 * getOrCreate method first scans the caller's list of running requests, in list order, for one of
 * the same type whose stored extras match its arguments, and returns the first match. Only if none
 * matches does it build a new Request, store a random id and the arguments as extras, and return
 * that. The login variant also clears the user held by RRMem, but only when it builds a new
 * request.
 */
package no.dalletro.mobileticket.data.requestmanager;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;
import java.util.Random;

import no.dalletro.application.RRMem;
import no.dalletro.mobileticket.data.model.TicketDataContainer;

public class MobileTicketRequestFactory {
	// Extras
	public static final String EXTRA_PAYLOAD = "no.dalletro.mobileticket.extras.payload";
	public static final String EXTRA_ERROR = "com.foxykeep.datadroid.extra.error";
	public static final String EXTRA_FEE_LIST = "no.dalletro.mobileticket.extras.feeList";
	public static final String EXTRA_TICKET_LIST = "no.dalletro.mobileticket.extras.ticketList";
	public static final String EXTRA_TICKET_TYPE_LIST = "no.dalletro.mobileticket.extras.ticketTypeList";
	public static final String EXTRA_ZONE_NAME_LIST = "no.dalletro.mobileticket.extras.zoneNameList";
	public static final String EXTRA_ZONE_ID_TO_NAME = "no.dalletro.mobileticket.extras.zoneIdToName";
	public static final String EXTRA_TICKET_DELETE_DATA = "no.dalletro.mobileticket.extras.ticketDeleteData";
	public static final String EXTRA_TICKET_ADD_EDIT_DATA = "no.dalletro.mobileticket.extras.ticketAddEditData";
	public static final String EXTRA_USER_ADD_EDIT_DATA = "no.dalletro.mobileticket.extras.userAddEditData";
	
	public static final int STATUS_ONE     = 0x00000001;
	public static final int STATUS_TWO     = 0x00000002;
	
	public static final String EXTRA_WEB_SERVICE_ERROR = "no.dalletro.mobileticket.extras.WebServiceError";

	/**
	 * nextInt's bound is exclusive, so ids fall between 0 and 999999.
	 */
	private static final int MAX_REQUEST_ID = 1000000;

	/**
	 * Codes passed to the Request constructor and compared against getRequestType in the lookup
	 * loops.
	 */
	public static final int REQUEST_TYPE_0  = 0x00000000;
	public static final int REQUEST_TYPE_1  = 0x00000001;
	public static final int REQUEST_TYPE_2  = 0x00000002;
	public static final int REQUEST_TYPE_3  = 0x00000003;
	public static final int REQUEST_TYPE_4  = 0x00000004;
	public static final int REQUEST_TYPE_5  = 0x00000005;
	public static final int REQUEST_TYPE_6  = 0x00000006;
	public static final int REQUEST_TYPE_7  = 0x00000007;
	public static final int REQUEST_TYPE_8  = 0x00000008;
	public static final int REQUEST_TYPE_9  = 0x00000009;
	public static final int REQUEST_TYPE_10 = 0x0000000A;
	public static final int REQUEST_TYPE_11 = 0x0000000B;
	public static final int REQUEST_TYPE_12 = 0x0000000C;
	public static final int REQUEST_TYPE_13 = 0x0000000D;
	public static final int REQUEST_TYPE_14 = 0x0000000E;
	public static final int REQUEST_TYPE_15 = 0x0000000F;
	public static final int REQUEST_TYPE_16 = 0x00000010;
	public static final int REQUEST_TYPE_17 = 0x00000011;
	public static final int REQUEST_TYPE_18 = 0x00000012;
	public static final int REQUEST_TYPE_19 = 0x00000013;
	public static final int REQUEST_TYPE_20 = 0x00000014;
	public static final int REQUEST_TYPE_21 = 0x00000015;



	public static final String EXTRA_REQUEST_ID = "no.dalletro.mobileticket.extras.requestId";
	public static final String EXTRA_CODE = "no.dalletro.mobileticket.extras.code";
	public static final String EXTRA_DATA = "no.dalletro.mobileticket.extras.data";
	public static final String EXTRA_REQUEST_TYPE = "no.dalletro.mobileticket.service.extras.requestType";

	/**
	 * One static generator serves every getOrCreate call.
	 */
	private static Random random = new Random();

	/**
	 * Returns a Request holding only REQUEST_TYPE_15, with no extras.
	 */
	public static Request createType15(int requestId) {
		return new Request(REQUEST_TYPE_15);
	}

	public static Request createType5(int requestId) {
		return new Request(REQUEST_TYPE_5);
	}

	public static Request createType2() {
		return new Request(REQUEST_TYPE_2);
	}

	public static Request createType16(int requestId) {
		return new Request(REQUEST_TYPE_16);
	}

	public static Request createType13() {
		return new Request(REQUEST_TYPE_13);
	}

	public static Request createType0(int requestId) {
		return new Request(REQUEST_TYPE_0);
	}

	public static Request createType14() {
		return new Request(REQUEST_TYPE_14);
	}

	public static Request createType1(int requestId) {
		return new Request(REQUEST_TYPE_1);
	}

	public static Request createType6(int requestId) {
		return new Request(REQUEST_TYPE_6);
	}

	public static Request createType21() {
		return new Request(REQUEST_TYPE_21);
	}

	public static Request createType18(int requestId) {
		return new Request(REQUEST_TYPE_18);
	}

	public static Request createType3() {
		return new Request(REQUEST_TYPE_3);
	}


	public static com.foxykeep.datadroid.requestmanager.Request getOrCreateCountyRequest(
			ArrayList<com.foxykeep.datadroid.requestmanager.Request> runningRequestList,
			int countyReturnFormat) {
		
		// The id is drawn even when a running request is reused. A reused request keeps the id it
		// already holds.
		int requestId = random.nextInt(MAX_REQUEST_ID);
		Request request = null;
		
		if (runningRequestList.size() > 0) {
			for (int i = 0; i < runningRequestList.size(); i++) {
				request = runningRequestList.get(i);
				if (request.getRequestType() == REQUEST_TYPE_7) {
					// A running county request matches only when its stored return format equals
					// the requested one.
					if (request.getInt("no.dalletro.mobileticket.extras.countyReturnFormat") == countyReturnFormat) {
						return request;
					}
				}
			}
		}
		
		request = new Request(REQUEST_TYPE_7);
		// The id is stored under the service requestId key, next to the return format that later
		// calls match against.
		request.put("no.dalletro.mobileticket.service.extras.requestId", requestId);
		request.put("no.dalletro.mobileticket.extras.countyReturnFormat", countyReturnFormat);

		return request;
	}

	public static com.foxykeep.datadroid.requestmanager.Request getOrCreateLoginRequest(
			ArrayList<com.foxykeep.datadroid.requestmanager.Request> runningRequestList,
			String username, String password) {

		int requestId = random.nextInt(MAX_REQUEST_ID);
		Request request = null;

		if (runningRequestList.size() > 0) {
			for (int i = 0; i < runningRequestList.size(); i++) {
				request = runningRequestList.get(i);
				if (request.getRequestType() == REQUEST_TYPE_0) {
					// Reuse needs both the stored username and the stored password to match. Only
					// type-0 requests are read here.
					if (request.getString("no.dalletro.mobileticket.extras.userName").equals(username)
							&& request.getString("no.dalletro.mobileticket.extras.userPwd").equals(password)) {

						return request;
					}
				}
			}
		}

		request = new Request(REQUEST_TYPE_0);
		request.put("no.dalletro.mobileticket.service.extras.requestId", requestId);
		request.put("no.dalletro.mobileticket.extras.userName", username);
		request.put("no.dalletro.mobileticket.extras.userPwd", password);

		// Runs only on the new-request path, because a reused running request returns earlier.
		RRMem.getInstance().user = null;

		return request;
	}
	
	public static Request getOrCreateAddTicketRequest(
			ArrayList<com.foxykeep.datadroid.requestmanager.Request> runningRequestList, String username,
			String password,
			TicketDataContainer ticketDataContainer) {

		int requestId = random.nextInt(MAX_REQUEST_ID);
		Request request = null;

		if (runningRequestList.size() > 0) {
			for (int i = 0; i < runningRequestList.size(); i++) {
				request = runningRequestList.get(i);
				if (request.getRequestType() == REQUEST_TYPE_9) {
					// A running add request matches only when the credentials match and it holds
					// no ticket data under the add-ticket key.
					if (request.getString("no.dalletro.mobileticket.extras.userName").equals(username)
							&& request.getString("no.dalletro.mobileticket.extras.userPwd").equals(password)
							&& request.getParcelable("no.dalletro.mobileticket.extras.crudTicketAddTicketData") == null) {
						return request;
					}
				}
			}
		}

		request = new Request(REQUEST_TYPE_9);
		request.put("no.dalletro.mobileticket.service.extras.requestId", requestId);
		request.put("no.dalletro.mobileticket.extras.userName", username);
		request.put("no.dalletro.mobileticket.extras.userPwd", password);
		// The container is stored under the same key that the reuse check above reads.
		request.put("no.dalletro.mobileticket.extras.crudTicketAddTicketData", ticketDataContainer);

		return request;
	}

	public static Request getOrCreateSagaRequest(
			ArrayList<com.foxykeep.datadroid.requestmanager.Request> runningRequestList, String sagaCustomerId,
			String sagaUsername,
			String sagaPassword) {

		int requestId = random.nextInt(MAX_REQUEST_ID);
		Request request = null;

		if (runningRequestList.size() > 0) {
			for (int i = 0; i < runningRequestList.size(); i++) {
				request = runningRequestList.get(i);
				if (request.getRequestType() == REQUEST_TYPE_17) {
					// A running request matches only when all three stored values (customer id,
					// username and password) equal the arguments.
					if (request.getString("no.dalletro.mobileticket.extras.saga_customer_id").equals(sagaCustomerId)
							&& request.getString("no.dalletro.mobileticket.extras.saga_username").equals(sagaUsername)
							&& request.getString("no.dalletro.mobileticket.extras.saga_password").equals(sagaPassword)) {
						
						return request;
					}
				}
			}
		}

		request = new Request(REQUEST_TYPE_17);
		request.put("no.dalletro.mobileticket.service.extras.requestId", requestId);
		request.put("no.dalletro.mobileticket.extras.saga_customer_id", sagaCustomerId);
		request.put("no.dalletro.mobileticket.extras.saga_username", sagaUsername);
		// The three values are stored under the same keys that the reuse loop compares.
		request.put("no.dalletro.mobileticket.extras.saga_password", sagaPassword);

		return request;
	}

}
