/*
 * Syncs the server's ticket list into the local ticket table. Local tickets in internal state 0 or
 * 1 are loaded first, and their ids are sent as the "known" list in a digest GET URL, together
 * with the device hash and public key. The reply is parsed by TicketListFactory. Local tickets
 * that the server reports in state 2 are invalidated, each received ticket gets its from and to
 * names from the local stop or zone tables, and the received list is bulk-inserted. Results reach
 * callers only through the provider and shared preferences, and every failure is reported to
 * CrashlyticsManager and rethrown.
 */
package no.dalletro.mobileticket.data.operation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import no.dalletro.application.RRLog;
import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.TicketListFactory;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.togital.app.R;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRMessage;

import org.json.JSONException;

/**
 * Operation used to get all tickets from server.
 * 
 * 
 */
public class TicketListOperation implements RequestService.Operation {
	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {

		// loadTickets must run first, because its ids become the known part of the URL and its
		// tickets are compared with the reply.
		ArrayList<Ticket> currentTicketsFromDatabase = loadTickets(context);

		ArrayList<Ticket> ticketList;
		int ticketListSize;
		int inserted;

		String idList = joinTicketIds(currentTicketsFromDatabase);

		String publicKey = request.getString("no.dalletro.mobileticket.extras.publicKey");
		String url;
		try {
			// Slashes become %2f before the value is URL-encoded twice. For example, "a/b" becomes
			// "a%2fb", then "a%252fb", then "a%25252fb".
			String safePublicKey = URLEncoder.encode(URLEncoder.encode(publicKey.replace("/", "%2f"), "UTF-8"), "UTF-8");
			// The comma-joined id list gets the same treatment. For example, "12,7" becomes
			// "12%2C7", then "12%252C7".
			String safeDeviceId = URLEncoder.encode(URLEncoder.encode(idList.replace("/", "%2f"), "UTF-8"), "UTF-8");
			// The device hash is placed in the path as it is, without encoding.
			String deviceId = request.getString("no.dalletro.mobileticket.extras.deviceHash");
			url = WebServiceConfig.TICKET_API_URL+ "device_hash/" + deviceId + "/public_key/" + safePublicKey + "/known/" + safeDeviceId;
		} catch (UnsupportedEncodingException e) {
			//Normally never happens
			throw new CustomRequestException("Url encoding problem") {};
		}

		HashMap<String, String> map = new HashMap<String, String>();
		String userName = request.getString("no.dalletro.mobileticket.extras.userName");
		String userPwd = request.getString("no.dalletro.mobileticket.extras.userPwd");
		map.put("usr", userName);
		map.put("pwd", userPwd);

		try {
			NetworkDigestConnection.NetworkConnectionResult networkConnectionResult = NetworkDigestConnection.execute(url, NetworkDigestConnection.METHOD_DIGEST_GET, map);
			ticketList = TicketListFactory.parse(context, networkConnectionResult.body);

			// Check if update is needed
			for (Ticket oldTicket : currentTicketsFromDatabase) {
				for (Ticket ticket : ticketList) {
					// Every local ticket is compared with every received ticket by id, so the work
					// grows with the product of the two list sizes.
					if (oldTicket.ticketId == ticket.ticketId) {
						// A local ticket is invalidated and saved only when the server reports
						// state 2 and the local state is different.
						if (ticket.internalCurrentState == 2) {
							if (oldTicket.internalCurrentState != ticket.internalCurrentState) {
								oldTicket.invalidateAndSave(context);
							}
						}
					}
				}
			}

			// Set From and To text
			for (Ticket t : ticketList) {
				// From
				if (t.getFromBusStopWsId() > 0) {
					// A positive stop id gives the stop name looked up by web-service id.
					// Otherwise the zone name is looked up by zone id.
					t.fromBusStopName = RRDbHandling.BusStopHandling.findStopNameByWsId(context, Integer.toString(t.getFromBusStopWsId()));
				} else {
					t.fromBusStopName = RRDbHandling.ZoneHandling.findZoneNameById(context, t.fromZoneId);
				}
				// To
				if (t.getToBusStopWsId() > 0) {
					t.toBusStopName = RRDbHandling.BusStopHandling.findStopNameByWsId(context, Integer.toString(t.getToBusStopWsId()));
				} else {
					t.toBusStopName = RRDbHandling.ZoneHandling.findZoneNameById(context, t.toZoneId);
				}
			}

			ticketListSize = ticketList.size();

			RRLog.logDebug("TicketListOperation", "ticketListSize = " + ticketListSize);

			// An empty reply inserts nothing and leaves the tickets preference unchanged.
			if(ticketList != null && ticketListSize > 0) {
				ContentValues[] cv = new ContentValues[ticketListSize];
				boolean isValuesValid = true;
				// get contentValues
				for(int i = 0; i < ticketListSize; i++) {
					// If any ticket converts to null values, the whole batch is skipped and
					// inserted becomes 0.
					cv[i] = RRDbHandling.TicketHandling.ticketToValues(ticketList.get(i));
				}

				// ensure contentValues are OK
				for(int i = 0; i < cv.length; i++) {
					if(cv[i] == null) {
						isValuesValid = false;
					}
				}

				// bulk insert
				if(isValuesValid) {
					// The row count returned by bulkInsert is used only in the debug log.
					inserted = context.getContentResolver().bulkInsert(MobileTicketContent.DBticket.CONTENT_URI, cv);
					new SharedPrefsConfig(context).setTickets(true);
				}else {
					inserted = 0;
				}
				if(AppConfig.verboseDebug()) {
					RRLog.logDebug("TICKET DB INSERTS", "inserted: "+inserted);
				}
			}
		} catch(IllegalStateException e) {
			CrashlyticsManager.reportException(e);
			if(AppConfig.verboseDebug()) {
				RRLog.logDebug("TicketListFactory-IllegalStateException", e.getMessage()); 
			}
			// Each transport, URI and JSON failure is reported and then becomes a DataException
			// with no message.
			throw new DataException();
		} catch(IOException e) {
			CrashlyticsManager.reportException(e);
			if(AppConfig.verboseDebug()) {
				RRLog.logDebug("TicketListFactory-IOException", String.valueOf(e.getMessage())); 
			}
			throw new DataException();
		} catch(URISyntaxException e) {
			CrashlyticsManager.reportException(e);
			if(AppConfig.verboseDebug()) {
				RRLog.logDebug("TicketListFactory-URISyntaxException", e.getMessage()); 
			}
			throw new DataException();
		} catch(RestClientException e) {
			CrashlyticsManager.reportException(e);

			if(AppConfig.verboseDebug()) {
				RRLog.logDebug("TicketListFactory-RestClientException", e.getMessage());
			}

			// Server errors keep the server's error data as the message.
			throw new CustomRequestException(e.getData(), e) {};
		} catch(JSONException e) {
			CrashlyticsManager.reportException(e);
			if(AppConfig.verboseDebug()) {
				RRLog.logDebug("TicketListFactory-JSONException", e.getMessage());
			}
			throw new DataException();
		} catch (RuntimeException e) {
			CrashlyticsManager.reportException(e);
			if(AppConfig.verboseDebug()) {
				RRLog.logDebug("TicketListFactory-RestClientException", e.getMessage());
			}

			//This Error code is variabel and is used to promt the developer of origins of this exception. THis Comment applies for theese already used errorcodes [101]
			if ("column ws_id is not unique (code 19)".equals(e.getMessage()) ) {
				if(AppConfig.verboseDebug()) {	
					RRLog.logError("ERROR Code- 101", "DEVELOPER HAVE PROBABLY UPDATED THE PROVIDER WITHOUT CHANGING THE TICKET INSERT BULK. SEE THE RRDbhandling.TicketHandling.stringBuilderInsertAndIgnore for closer explanation");
					if (context instanceof Activity) {
						RRMessage.show((Activity)context, context.getString(R.string.header_title_error), context.getString(R.string.error_could_not_download_all_tickets, 101), context.getResources().getDrawable(R.drawable.ic_warning));
					}
				}
			}
			else {
				if(AppConfig.verboseDebug()) {	
					RRLog.logError("ERROR Code- 101", "COULD BE THIS: DEVELOPER HAVE PROBABLY UPDATED THE PROVIDER WITHOUT CHANGING THE TICKET INSERT BULK. SEE THE RRDbhandling.TicketHandling.stringBuilderInsertAndIgnore for closer explanation");
					if (context instanceof Activity) {
						RRMessage.show((Activity)context, context.getString(R.string.header_title_error), context.getString(R.string.error_could_not_download_all_tickets, 101), context.getResources().getDrawable(R.drawable.ic_warning));
					}
				}
			}
			CrashlyticsManager.reportException(e);
			throw new CustomRequestException(e) {};
		}

		// On success the method returns null rather than a Bundle.
		return null;
	}

	/**
	 * Returns the local tickets in internal state 0 or 1, in wsIdDescOrder order. It returns an
	 * empty list when none match, and the cursor is closed in both cases.
	 */
	public ArrayList<Ticket> loadTickets(Context context) {
		ArrayList<Ticket> tickets = new ArrayList<Ticket>();
		String selection = MobileTicketContent.DBticket.Columns.INTERNAL_CURRENT_STATE + " = 0 OR " + MobileTicketContent.DBticket.Columns.INTERNAL_CURRENT_STATE + " = 1";
		Cursor cursor = context.getContentResolver().query(MobileTicketContent.DBticket.CONTENT_URI, null, selection, null, RRDbHandling.TicketHandling.wsIdDescOrder);

		// Convert to ArrayList
		if(cursor.getCount() > 0) {
			tickets = RRDbHandling.TicketHandling.cursorToTickets(cursor);
		}

		cursor.close();

		return tickets;
	}

	/**
	 * Joins ticket ids with commas and trims the trailing comma. For example, ids 12 and 7 give
	 * "12,7," and then "12,7". An empty list gives "".
	 */
	public String joinTicketIds(ArrayList<Ticket> ticketList) {
		String idList = "";
		int count = ticketList.size();
		if(count > 0) {
			for(int i = 0; i < count; i++) {
				idList += ticketList.get(i).ticketId +",";
			}
			idList = idList.substring(0, idList.length() - 1);
		}
		return idList;
	}
}
