/*
 * A purchasable product type with its topology, written to the local database through
 * toContentValues and parcelled between components. Until a caller sets them, the ids default to
 * 1, the topology type to stop-to-stop and returnTicket to 0. The constants list the code strings,
 * and topologyType starts as one of them.
 */
package no.dalletro.mobileticket.data.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import no.dalletro.mobileticket.data.provider.MobileTicketContent;

public final class Product implements Parcelable {
    public static final String TRANSFER_TICKET = "transfer_ticket";
    public static final String PERIOD_TICKET_30_DAY = "period_ticket_30_day";

    public static final String VALUE_CARD = "value_card";
    public static final String SINGLE_TICKET = "single_ticket";

    public static final String TOPOLOGY_STOP_STOP = "stop_stop";
    public static final String TOPOLOGY_ZONE_ZONE_SIMPLE = "zone_zone_simple";
    public static final String TOPOLOGY_LINE = "line";

    public int wsId = 1;

    public String modified;

    public int wsProductTypeId = 1;

    public String typeCode;

    public int wsTopologyId = 1;

    public String topologyName;

    public String topologyType = TOPOLOGY_STOP_STOP;

    public String imageUri;

    /**
     * An int flag so it fits both writeInt and the database column.
     */
    public int returnTicket = 0;

    /**
     * One entry per column of MobileTicketContent.DBproduct, keyed by that column's name. A new
     * field reaches the database only with both a matching column and a put here.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MobileTicketContent.DBproduct.Columns.WS_ID.getColumnName(), wsId);
        values.put(MobileTicketContent.DBproduct.Columns.MODIFIED.getColumnName(), modified);
        values.put(MobileTicketContent.DBproduct.Columns.WS_PRODUCT_TYPE_ID.getColumnName(), wsProductTypeId);
        values.put(MobileTicketContent.DBproduct.Columns.TYPE_CODE.getColumnName(), typeCode);
        values.put(MobileTicketContent.DBproduct.Columns.WS_TOPOLOGY_ID.getColumnName(), wsTopologyId);
        values.put(MobileTicketContent.DBproduct.Columns.TOPOLOGY_NAME.getColumnName(), topologyName);
        values.put(MobileTicketContent.DBproduct.Columns.TOPOLOGY_TYPE.getColumnName(), topologyType);
        values.put(MobileTicketContent.DBproduct.Columns.IMAGE_URL.getColumnName(), imageUri);
        values.put(MobileTicketContent.DBproduct.Columns.RETURN_TICKET.getColumnName(), returnTicket);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the same order Product(Parcel) reads; changing one side alone shifts every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(wsId);
        parcel.writeString(modified);
        parcel.writeInt(wsProductTypeId);
        parcel.writeString(typeCode);
        parcel.writeInt(wsTopologyId);
        parcel.writeString(topologyName);
        parcel.writeString(topologyType);
        parcel.writeString(imageUri);
        parcel.writeInt(returnTicket);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel parcel) {
            return new Product(parcel);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    private Product(Parcel parcel) {
        wsId = parcel.readInt();
        modified = parcel.readString();
        wsProductTypeId = parcel.readInt();
        typeCode = parcel.readString();
        wsTopologyId = parcel.readInt();
        topologyName = parcel.readString();
        topologyType = parcel.readString();
        imageUri = parcel.readString();
        returnTicket = parcel.readInt();
    }

    /**
     * Leaves the field defaults above in place, for callers that fill fields one by one.
     */
    public Product() {
    }
}
