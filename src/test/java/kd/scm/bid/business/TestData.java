package kd.scm.bid.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Puts a seed into the stand-in store (lenient JSON: single quotes, bare names), as the start does. */
public final class TestData {

    /**
     * Takes lenient JSON keyed by form id, e.g. {bid_bidmode:[{id:1,name:'Open'}]}.
     */
    public static void seed(String json) {
        TaskRunner.seed(json);
    }

    /**
     * Seeds first, then runs the task with the current request context and an empty parameter map.
     */
    public static void run(AbstractTask task, String json) {
        seed(json);
        task.execute(kd.bos.context.RequestContext.get(), new java.util.HashMap<>());
    }

    public static DynamicObject get(String form, long id) {
        return BusinessDataServiceHelper.loadSingle(id, form);
    }
}
