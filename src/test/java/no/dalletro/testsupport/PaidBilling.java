package no.dalletro.testsupport;

import standin.server.Billing;

/**
 * Test support: billing that pays, the one way to a paid purchase or card with the stand-in ticket
 * server ({@code TicketServer.shared().setBilling(new PaidBilling())}; reset() makes it unpaid again).
 */
public final class PaidBilling implements Billing {
    /** The amount (hundredths) of the last charge. */
    public int charged;

    @Override
    public boolean charge(String phone, String payment, int amount) {
        charged = amount;
        return true;
    }

    @Override
    public boolean registerCard(String phone) {
        return true;
    }
}
