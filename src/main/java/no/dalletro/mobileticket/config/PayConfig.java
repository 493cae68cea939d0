package no.dalletro.mobileticket.config;

/** The same result mapping, under the name the Nets payment screen uses. */
public class PayConfig extends PaymentProviderConfig {
}
