// Stand-in for the shared module's ScheduleExecuterFactory: job type -> executor class, a new
// executor per run.
package kd.bos.mservice.abishared.common.schedule.executer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScheduleExecuterFactory {

    private static final Map<String, Class<? extends AbstractScheduleExecutor>> EXECUTORS = new ConcurrentHashMap<>();

    private ScheduleExecuterFactory() {
    }

    public static void register(String jobType, Class<? extends AbstractScheduleExecutor> executorClass) {
        EXECUTORS.put(jobType, executorClass);
    }

    public static AbstractScheduleExecutor newExecutor(String jobType) throws ReflectiveOperationException {
        Class<? extends AbstractScheduleExecutor> executorClass = EXECUTORS.get(jobType);
        if (executorClass == null) {
            throw new ClassNotFoundException("no executor for job type " + jobType);
        }
        return executorClass.getDeclaredConstructor().newInstance();
    }
}
