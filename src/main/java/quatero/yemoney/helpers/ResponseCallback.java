/*
 * Receives a request's reply body, type tag and client id.
 */
package quatero.yemoney.helpers;

public interface ResponseCallback {
    void onResponse(String response, String requestType, String... clientId);
}
