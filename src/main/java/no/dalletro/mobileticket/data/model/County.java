/*
 * Plain holder for a county's code and name, with no behaviour.
 */
package no.dalletro.mobileticket.data.model;

public class County {
    public String code;
    public String name;
}
