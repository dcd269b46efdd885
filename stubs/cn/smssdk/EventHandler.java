/*
 * Stand-in for SMSSDK (not served by any registry): sends no SMS. Receives the results of the
 * SMSSDK calls.
 */
package cn.smssdk;

public class EventHandler {

    /**
     * event is one of SMSSDK.EVENT_*, result SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR; on an
     * error data is a Throwable whose message is JSON with "status" and "detail".
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
