/*
 * A fare category in the purchase flow that parcels itself for passing between Android components.
 * It holds per-channel prices in units a hundred times the displayed amount and a count limited to
 * 0 through 5. The first price or amount call picks a price by channel into cachedPrice, and the
 * price methods combine it with count. Static maps link the fee codes to string resource ids for
 * names and descriptions.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;

import no.dalletro.togital.app.R;

public class Fee implements Parcelable {

    public static final String CHILD = "child";
    public static final String ADULT = "adult";
    public static final String STUDENT = "student";
    public static final String SENIOR = "senior";
    public static final String ARMY = "army";
    public static final String FAMILY_1_ADULT_1_CHILD = "family_1_adult_1_child";
    public static final String FAMILY_1_ADULT_4_CHILD = "family_1_adult_4_child";
    public static final String PERIOD_TICKET = "period_ticket";
    /**
     * Both family codes share one description resource; a code with no entry gives null from a
     * HashMap lookup.
     */
    private static HashMap<String, Integer> descriptions = new HashMap<String, Integer>() {{
        put(ADULT, R.string.fee_description_adult);
        put(ARMY, R.string.fee_description_army);
        put(CHILD, R.string.fee_description_child);
        put(FAMILY_1_ADULT_1_CHILD, R.string.fee_description_family);
        put(FAMILY_1_ADULT_4_CHILD, R.string.fee_description_family);
        put(SENIOR, R.string.fee_description_senior);
        put(STUDENT, R.string.fee_description_student);
        put(PERIOD_TICKET, R.string.fee_description_period_ticket);
    }};
    /**
     * Public and mutable, so any caller can change the name lookup for every fee.
     */
    public static HashMap<String, Integer> names = new HashMap<String, Integer>() {{
        put(ADULT, R.string.fee_name_adult);
        put(ARMY, R.string.fee_name_army);
        put(CHILD, R.string.fee_name_child);
        put(FAMILY_1_ADULT_1_CHILD, R.string.fee_name_family);
        put(FAMILY_1_ADULT_4_CHILD, R.string.fee_name_family);
        put(SENIOR, R.string.fee_name_senior);
        put(STUDENT, R.string.fee_name_student);
        put(PERIOD_TICKET, R.string.fee_name_period);
    }};
    private static final String TICKET_LABEL = "Ticket";
    /**
     * Inclusive bounds for count; incrementCount and decrementCount do nothing at the edge rather
     * than fail.
     */
    private static final int MAX_COUNT = 5;
    private static final int MIN_COUNT = 0;
    public int feeId;

    public int productId;

    public int defaultPrice;

    public int smsPrice;

    public String code;

    public int count;

    public String channel;

    public String label;

    /**
     * Zero means no price chosen yet. The first price or amount call fills it from smsPrice when
     * channel is "sms" and from defaultPrice otherwise. Later calls reuse it even after channel
     * changes, and if the chosen price is itself 0 the choice is repeated on every call.
     */
    public int cachedPrice = 0;
    public int discountPrice = 0;

    public int sortIndex = 0;
    public int sortOrder;

    public String detail;

    public int selected;

    public int offset = 0;

    public int multiplier = 1;

    public int status;

    public Fee() {

    }

    /**
     * Copies prices, labels and sort data. count, productId, selected, status and sortOrder keep
     * their defaults, so a copy starts with count 0 and unselected.
     */
    public Fee(Fee another) {
        this.feeId = another.feeId;
        this.cachedPrice = another.cachedPrice;
        this.discountPrice = another.discountPrice;
        this.smsPrice = another.smsPrice;
        this.defaultPrice = another.defaultPrice;
        this.code = another.code;
        this.channel = another.channel;
        this.label = another.label;
        this.detail = another.detail;
        this.sortIndex = another.sortIndex;
        this.offset = another.offset;
        this.multiplier = another.multiplier;
    }

    public float getPrice() {
        return calculatePrice(false);
    }

    /**
     * Gives the total for the current count: channel "app", defaultPrice 2500 and count 2 give
     * 2500 * 2 / 100 = 50. The discounted branch uses discountPrice in place of the cached price.
     */
    public float calculatePrice(boolean discounted) {
        if (cachedPrice == 0) {
            cachedPrice = channel.equals("sms") ? smsPrice : defaultPrice;
        }

        return discounted ? discountPrice * count / 100f : cachedPrice * count / 100f;
    }

    public int getAmount() {
        return calculateAmount(false);
    }

    public String getPriceText() {
        return formatPriceFor(this.channel);
    }

    /**
     * Stores the given channel on the fee before pricing, then builds text such as "sms pris:
     * 25.0,-" from getPrice. The figure covers the whole count, so with count 0 it reads 0.0. The
     * English label is used only when the default locale's language is "en".
     */
    public String formatPriceFor(String channel) {
        this.channel = channel;
        if (cachedPrice == 0) {
            cachedPrice = channel.equals("sms") ? smsPrice : defaultPrice;
        }
        return channel + ("en".equals(Locale.getDefault().getLanguage()) ? " price: " : " pris: ") + String.valueOf(getPrice()) + ",-";
    }

    /**
     * Unit price for a single ticket, independent of count: a cached price of 2500 gives 25.
     */
    public int calculateAmount(boolean discounted) {
        if (cachedPrice == 0) {
            cachedPrice = channel.equals("sms") ? smsPrice : defaultPrice;
        }
        return discounted ? discountPrice / 100 : cachedPrice / 100;
    }

    public void incrementCount() {
        if (count < MAX_COUNT) {
            count++;
        }
    }

    public void decrementCount() {
        if (count > MIN_COUNT) {
            count--;
        }
    }

    public int getCount() {
        return count;
    }

    public void resetCount() {
        count = 0;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public int getFeeId() {
        return feeId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Kept as an int so it parcels with writeInt; any non-zero value counts as selected.
     */
    public boolean isSelected() {
        return selected != 0;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected ? 1 : 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // Parcelling part
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match Fee(Parcel) exactly; sortOrder is not written, so it is 0 after
     * unparcelling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(feeId);
        parcel.writeInt(productId);
        parcel.writeInt(cachedPrice);
        parcel.writeInt(discountPrice);
        parcel.writeInt(smsPrice);
        parcel.writeInt(defaultPrice);
        parcel.writeString(code);
        parcel.writeInt(count);
        parcel.writeString(channel);
        parcel.writeString(label);
        parcel.writeInt(status);
        parcel.writeInt(selected);
        parcel.writeInt(sortIndex);
        parcel.writeInt(offset);
        parcel.writeInt(multiplier);
        parcel.writeString(detail);
    }

    private Fee(Parcel parcel) {
        feeId = parcel.readInt();
        productId = parcel.readInt();
        cachedPrice = parcel.readInt();
        discountPrice = parcel.readInt();
        smsPrice = parcel.readInt();
        defaultPrice = parcel.readInt();
        code = parcel.readString();
        count = parcel.readInt();
        channel = parcel.readString();
        label = parcel.readString();
        status = parcel.readInt();
        selected = parcel.readInt();
        sortIndex = parcel.readInt();
        offset = parcel.readInt();
        multiplier = parcel.readInt();
        detail = parcel.readString();
    }

    public static final Parcelable.Creator<Fee> CREATOR = new Creator<Fee>() {
        @Override
        public Fee createFromParcel(Parcel parcel) {
            return new Fee(parcel);
        }

        @Override
        public Fee[] newArray(int size) {
            return new Fee[size];
        }
    };

    public static HashMap<String, Integer> getDescriptions() {
        return descriptions;
    }

    /**
     * Replaces the shared map for every Fee, not just this instance.
     */
    public static void setDescriptions(HashMap<String, Integer> descriptions) {
        Fee.descriptions = descriptions;
    }
}
