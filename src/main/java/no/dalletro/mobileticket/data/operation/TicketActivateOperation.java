/*
 * Reports a ticket's activation time to the server with a digest POST, then marks the ticket as
 * online in the local ticket table and returns it. Credentials, the device hash and the ticket
 * arrive as request extras. Server rejections are rethrown, but when the request comes from the
 * background offline activation service a conflict, or a 400 with one of two messages, is
 * swallowed and the local update still runs.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.util.RRDbHandling;

/**
 * Operation used to mark the ticket as activated
 * 
 */
public class TicketActivateOperation implements RequestService.Operation {

	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {

		String deviceHash = request.getString("no.dalletro.mobileticket.extras.deviceHash");
		// The ticket arrives wrapped in a TicketDataContainer under the same key that
		// TicketAddTicketOperation reads.
		Ticket ticket = ((TicketDataContainer) request.getParcelable("no.dalletro.mobileticket.extras.crudTicketAddTicketData")).ticket;
		Bundle b = new Bundle();
		Boolean ticketActivation = false;

		// This flag chooses which server errors are rethrown in the RestClientException branch
		// below.
		Boolean isRequestFromBackground = request.getBoolean("no.dalletro.mobileticket.extras.isRequestFromBackgroundOfflineActivationService");

		HashMap<String, String> map = new HashMap<String, String>();
		String userName = request.getString("no.dalletro.mobileticket.extras.userName");
		String userPwd = request.getString("no.dalletro.mobileticket.extras.userPwd");
		map.put("usr", userName);
		map.put("pwd", userPwd);
		map.put("device_hash", deviceHash);
		map.put("activation", ticket.activationTime);

		try {
			// The URL is TICKET_ID_API_URL with the ticket id appended. The response body is not
			// read, so success means only that no exception was thrown.
			String url = WebServiceConfig.TICKET_ID_API_URL+ ticket.ticketId;
			String j = NetworkDigestConnection.execute(url, NetworkDigestConnection.METHOD_DIGEST_POST, map).body;
		} catch(IllegalStateException e) {
			// Failures in transport, state or URI all become a DataException with no message.
			throw new DataException();
		} catch(IOException e) {
			throw new DataException();
		} catch(URISyntaxException e) {
			throw new DataException();
		} catch(RestClientException e) {
			// Foreground requests rethrow every server error, with the server's error data as the
			// message.
			if (!isRequestFromBackground) {
				throw new CustomRequestException(e.getData(), e) {
					private static final long serialVersionUID = -4360778344197768679L;
				};
			}
			else {
				// Quotes become spaces and are trimmed, so a JSON string body such as "\"unknown
				// device\"" compares equal to the plain text.
				String errorString = (e.getData()).replace('"', ' ').trim();
				// Any 409, or a 400 whose text is exactly one of these two messages ignoring case,
				// falls through to the database update, so the ticket is still marked online.
				if (e.getCode() == 409 || (e.getCode() == 400 && (errorString.equalsIgnoreCase("unknown device") || errorString.equalsIgnoreCase("invalid activation")))) {
					// Conflicts, unknown devices and invalid activations are not reported
				} else {
					throw new CustomRequestException(e.getData(), e) {
						private static final long serialVersionUID = -4360778344197768679L;
					};
				}
			}
		}

		// Update ticket in database and set status as "online"
		String where = RRDbHandling.TicketHandling.wsIdSelection;
		// The single selection argument is the ticket's web-service id, which wsIdSelection
		// matches against.
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(ticket.ticketId);

		//Set status as ONLINE
		ticket.ticketIsOnline = 1;
		// The online flag is set before the values are built, so the update writes the online
		// status.
		ContentValues cv = RRDbHandling.TicketHandling.ticketStatusValues(ticket);
		context.getContentResolver().update(MobileTicketContent.DBticket.CONTENT_URI, cv, where, selectionArgs);
		
		// The changed ticket object is returned under the add/edit key.
		b.putParcelable("no.dalletro.mobileticket.extras.ticketAddEditData", ticket);
		
		return b;
	}

}
