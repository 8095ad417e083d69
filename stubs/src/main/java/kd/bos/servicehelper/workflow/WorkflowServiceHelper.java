// Stand-in for the Kingdee Cosmic platform: workflow state, read from "wf_processinstance" records in the store (businesskey, state).
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkflowServiceHelper {

    /** Whether a bill (by pk) has a running process. */
    public static boolean inProcess(String pk) {
        return QueryServiceHelper.exists("wf_processinstance", new QFilter[]{new QFilter("businesskey", "=", pk),
                new QFilter("state", "=", "running")});
    }
}
