/*
 * Checked exception for failed REST calls that can carry a status code, a detail string and a data
 * string. The loaders below copy these into their response objects, so a failed request still
 * produces a code and some text.
 */
package no.dalletro.mobileticket.exception;

public class RestClientException extends Exception {

    private static final long serialVersionUID = 4658308128254827562L;
    private String detail;
    /**
     * Stays -1 unless one of the code-taking constructors is used.
     */
    private int code = -1;
    private String data;

    public RestClientException() {

    }

    public RestClientException(String message) {
        super(message);
    }

    public RestClientException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * This is the only constructor that sets both the code and the data string.
     */
    public RestClientException(String message, int code, String data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    /**
     * The second argument is stored in detail, not data, so getData returns null here.
     */
    public RestClientException(String message, String data) {
        super(message);
        this.detail = data;
    }

    public RestClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestClientException(Throwable cause) {
        super(cause);
    }

    public String getDetail() {
        return detail;
    }

    public String getData() {
        return data;
    }

    public int getCode() {
        return code;
    }
}
