/*
 * Creates a ticket on the server and stores the server's copy locally. It builds a JSON
 * description of the ticket and its fees from a TicketDataContainer and sends it with credentials,
 * payment, public key and device hash in a digest POST. The response body goes through
 * TicketAddFactory to produce a new Ticket. That ticket is inserted into the ticket table only
 * when its device hash matches this device, and it is always returned in the Bundle. Failures are
 * rethrown as DataException or CustomRequestException.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import no.dalletro.mobileticket.config.AppConfig;
import no.dalletro.mobileticket.config.SharedPrefsConfig;
import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.TicketAddFactory;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.util.RRDbHandling;
import no.dalletro.util.RRUUIDManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation used to add new created ticket into the database
 * 
 */
public class TicketAddTicketOperation implements RequestService.Operation {

	private static final String logTag = TicketAddTicketOperation.class.getSimpleName();

	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
		Bundle b = new Bundle();
		String userName = request.getString("no.dalletro.mobileticket.extras.crudTicketUsername");
		String userPwd = request.getString("no.dalletro.mobileticket.extras.crudTicketPwd");
		String payment = request.getString("no.dalletro.mobileticket.extras.crudTicketPayment");
		String deviceHash = request.getString("no.dalletro.mobileticket.extras.deviceHash");
		TicketDataContainer tdc = (TicketDataContainer) request.getParcelable("no.dalletro.mobileticket.extras.crudTicketAddTicketData");
		// Both the ticket and its fee list are taken from the container.
		Ticket ticket = tdc.ticket;

		JSONObject ticketJson = new JSONObject();
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			ticketJson.put("hash", ticket.hash);

			// Bus stop ids are only sent when they are set
			ticketJson.put("from_zone_id", ticket.getFromZoneIdString());
			ticketJson.put("to_zone_id", ticket.getToZoneIdString());
			// A stop id of -1 means no stop, and such an id is left out of the JSON.
			if(!TextUtils.isEmpty(String.valueOf(ticket.fromBusStopWsId)) && ticket.fromBusStopWsId != -1) {
				ticketJson.put("from_bus_stop_id", ticket.getFromBusStopWsId());
			}
			if(!TextUtils.isEmpty(String.valueOf(ticket.toBusStopWsId)) && ticket.toBusStopWsId != -1) {
				ticketJson.put("to_bus_stop_id", ticket.getToBusStopWsId());
			}


			ticketJson.put("product_id", ticket.productId);
			ticketJson.put("line_id", ticket.lineId);
			ticketJson.put("route_id", ticket.routeId);
			ticketJson.put("roundtrip", ticket.isRoundTrip);

			JSONArray ticketOrderLines = new JSONArray();
			// Only fees with a positive count become order lines. For example, fees with counts 2
			// and 0 give one line with count "2". Both id and count are sent as strings.
			for (Fee f : tdc.fees) {
				if (f.count > 0) {
					JSONObject fee = new JSONObject();
					fee.put("fee_id", String.valueOf(f.feeId));
					fee.put("count", String.valueOf(f.count));
					ticketOrderLines.put(fee);
				}
			}

			ticketJson.put("ticket_order_lines", ticketOrderLines);

			map.put("public_key", ticket.publicKey);
			map.put("device_hash", deviceHash);
			map.put("usr", userName);
			map.put("pwd", userPwd);
			map.put("payment", payment);
			// The whole ticket JSON is sent as a single form field next to the other fields.
			map.put("ticket", ticketJson.toString());

			Log.d("REQUEST", WebServiceConfig.TICKET_API_URL);
			if(AppConfig.verboseDebug()) {
				// The password is left out of the log
				HashMap<String, String> loggedMap = new HashMap<String, String>(map);
				loggedMap.remove("pwd");
				Log.i(logTag, WebServiceConfig.TICKET_API_URL + loggedMap.toString());
			}
			NetworkDigestConnection.NetworkConnectionResult j = NetworkDigestConnection.execute(WebServiceConfig.TICKET_API_URL, NetworkDigestConnection.METHOD_DIGEST_POST, map);
			// The factory receives the response body together with the original ticket.
			Ticket newTicket = TicketAddFactory.addTicket(j.body, ticket, 0);
			// The requesting device's hash is always stored
			if (TextUtils.isEmpty(newTicket.deviceHash)) {
			}
			// The hash from the request overwrites whatever the factory set, so the check below
			// compares the request's hash with this device's hash.
			newTicket.deviceHash = deviceHash;

			// Only tickets bought for this device are inserted and set the tickets preference.
			// Tickets for other devices are still returned in the Bundle.
			if (newTicket.deviceHash.equals(RRUUIDManager.getDeviceIdHash(context))) {
				ContentValues tcv = RRDbHandling.TicketHandling.ticketToValues(newTicket);
				context.getContentResolver().insert(MobileTicketContent.DBticket.CONTENT_URI, tcv);
				new SharedPrefsConfig(context).setTickets(true);
			}
			b.putParcelable("no.dalletro.mobileticket.extras.ticketAddEditData", newTicket);
		}catch(IllegalStateException  isc) {
			throw new DataException();
		} catch(IOException ioex) {
			// Unlike the other transport failures, an IOException keeps its message by becoming a
			// CustomRequestException.
			throw new CustomRequestException(ioex.getMessage(), ioex) {
				private static final long serialVersionUID = 1L;
			};
		} catch (URISyntaxException ex) {
			throw new DataException();
		} catch (JSONException e) {
			throw new DataException();
		} catch (RestClientException e) {
			// Server errors carry the server's error data as the message.
			throw new CustomRequestException(e.getData(), e) {
				private static final long serialVersionUID = 1L;
			};
		}

		return b;
	}

}
