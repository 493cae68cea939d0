/*
 * Stand-in for the billing services behind the ticket server (payment for a ticket, registration of
 * a payment card). The stand-in answers unpaid; only a test may plug in a Billing that pays.
 */
package standin.server;

public interface Billing {

    Billing UNPAID = new Billing() {
        @Override
        public boolean charge(String phone, String payment, int amount) {
            return false;
        }

        @Override
        public boolean registerCard(String phone) {
            return false;
        }
    };

    /** Whether the user with this phone paid amount (hundredths) by payment ("sms" or "payex"). */
    boolean charge(String phone, String payment, int amount);

    /** Whether the user with this phone registered a payment card. */
    boolean registerCard(String phone);
}
