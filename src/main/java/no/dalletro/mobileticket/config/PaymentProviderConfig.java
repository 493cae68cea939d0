package no.dalletro.mobileticket.config;

/**
 * The payment provider's result strings and codes of this app: the library's
 * PaymentProviderConfig (toResultCode maps a result string to its code).
 */
public class PaymentProviderConfig extends no.dalletro.android.library.config.PaymentProviderConfig {
}
