/*
 * Pairs one Ticket with its fee list so both can move between Android components as a single
 * Parcel. The parcel form writes the whole ticket through Ticket's own parcel methods and then the
 * fees, and the private constructor reads them back in that order. toString builds a JSON text
 * with the route and product fields plus every fee whose count is positive. fromJson rebuilds an
 * instance with Gson from field-named JSON.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a ticket and its fees.
 */
public final class TicketDataContainer implements Parcelable
{
    /**
     * Both fields start null. toString and writeToParcel dereference them, so both must be set
     * before either is called.
     */
    public Ticket              ticket;
    public ArrayList<Fee>      fees;

    public TicketDataContainer()
    {
    }

    @Override
    public String toString()
    {
        // These ticket keys differ from the server ticket JSON (from_bus_stop_ws_id rather than
        // from_bus_stop_id, isRoundTrip rather than roundtrip), so Ticket.fromJson cannot read
        // this output back.
        JSONObject out = new JSONObject();
        JSONObject ticketOut = new JSONObject();
        try
        {
            ticketOut.put("from_bus_stop_name", ticket.fromBusStopName);
            ticketOut.put("to_bus_stop_name", ticket.toBusStopName);
            ticketOut.put("from_zone_id", ticket.fromZoneId);
            ticketOut.put("to_zone_id", ticket.toZoneId);
            ticketOut.put("from_bus_stop_ws_id", ticket.fromBusStopWsId);
            ticketOut.put("to_bus_stop_ws_id", ticket.toBusStopWsId);
            ticketOut.put("product_id", ticket.productId);
            ticketOut.put("type_code", ticket.typeCode);
            ticketOut.put("line_id", ticket.lineId);
            ticketOut.put("route_id", ticket.routeId);
            ticketOut.put("isRoundTrip", ticket.isRoundTrip);

            JSONArray feeArray = new JSONArray();
            for (Fee fee : fees)
            {
                // Only include fees with count higher than 0
                if (fee.count > 0)
                {
                    JSONObject feeInfo = new JSONObject();
                    // Each fee becomes one entry: its feeId goes under "wsId", its code under
                    // "name" and its sortOrder under "feeTypeId". A fee with count 3 stays a
                    // single entry with count 3.
                    feeInfo.put("wsId", fee.feeId);
                    feeInfo.put("count", fee.count);
                    feeInfo.put("name", fee.code);
                    feeInfo.put("feeTypeId", fee.sortOrder);

                    feeArray.put(feeInfo);
                }
            }

            out.put("TicketFeeData", feeArray);
            out.put("Ticket", ticketOut);

        } catch (JSONException e)
        {
            // On a JSONException, the stack trace is printed and whatever was built so far is
            // returned.
            e.printStackTrace();
        }

        return out.toString();
    }

    /** De-serializes object from json String */
    public static TicketDataContainer fromJson(String json)
    {
        // Gson fills fields by reflection using the Java field names ticket and fees, so the input
        // must use those keys, not the "Ticket" and "TicketFeeData" keys written by toString.
        return new Gson().fromJson(json, TicketDataContainer.class);
    }

    // ------------------------------------------------------------------
    // Parcelable implementation
    // ------------------------------------------------------------------

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        // The ticket goes first and the fee list after it, the same order the Parcel constructor
        // reads.
        ticket.writeToParcel(p, flags);
        p.writeTypedList(fees);
    }

    private TicketDataContainer(Parcel p)
    {
        ticket = Ticket.CREATOR.createFromParcel(p);
        // Fee.CREATOR rebuilds each fee, and a null list written by writeTypedList comes back as
        // null.
        fees = p.createTypedArrayList(Fee.CREATOR);
    }

    public static final Creator<TicketDataContainer> CREATOR = new Creator<TicketDataContainer>()
                                                                 {
                                                                     @Override
                                                                     public TicketDataContainer createFromParcel(Parcel source)
                                                                     {
                                                                         return new TicketDataContainer(source);
                                                                     }

                                                                     @Override
                                                                     public TicketDataContainer[] newArray(int size)
                                                                     {
                                                                         return new TicketDataContainer[size];
                                                                     }
                                                                 };
}
