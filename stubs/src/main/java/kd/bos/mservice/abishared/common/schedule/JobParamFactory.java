// Stand-in for the shared module's JobParamFactory: job type -> the creator of its job parameter.
package kd.bos.mservice.abishared.common.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.schedule.model.AbstractJobParam;

public final class JobParamFactory {

    private static final Map<String, IJobParamCreator> CREATORS = new ConcurrentHashMap<>();

    private JobParamFactory() {
    }

    public interface IJobParamCreator {

        AbstractJobParam createJobParam(Map<String, Object> params);
    }

    public static void register(String jobType, IJobParamCreator creator) {
        CREATORS.put(jobType, creator);
    }

    /** The creator of the job type, or null. */
    public static IJobParamCreator getCreator(String jobType) {
        return CREATORS.get(jobType);
    }
}
