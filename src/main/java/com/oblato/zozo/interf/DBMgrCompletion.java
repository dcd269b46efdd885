/*
 * Completion callback that receives one DBCompletionResultType value together with a data object
 * and an int count.
 */
package com.oblato.zozo.interf;

public interface DBMgrCompletion {
    public static enum DBCompletionResultType {
        DCRT_MSGID_EXISTS,
        DCRT_NO,
        DCRT_YES,
        DCRT_CANLOADMORE,
        DCRT_ISFETCHING,
        DCRT_NODATA,
        DCRT_MAX
    }
    public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count);
}
