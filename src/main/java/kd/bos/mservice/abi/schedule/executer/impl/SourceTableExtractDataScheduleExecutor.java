/*
 * Runs scheduled source-table data extraction. regist binds the job type key both to this executor
 * and to a creator that turns request parameters into a job parameter object. When the schedule
 * fires, execute takes the table from the schedule's source id and the subject and space from the
 * job parameters. It then asks the source table domain to extract data as a scheduled trigger.
 * Licence checks use the workbench entrance for the running user.
 */
package kd.bos.mservice.abi.schedule.executer.impl;

import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.common.strategy.license.ILicenceChecker;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;
import com.kingdee.abi.schedule.model.AbstractJobParam;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;
import com.kingdee.abi.schedule.model.TriggerTypeEnum;
import com.kingdee.abi.table.domain.SourceTableDomain;

import java.sql.SQLException;
import java.util.Map;

import kd.bos.mservice.abi.common.security.LicenseCheckerUtil;
import kd.bos.mservice.abi.common.security.QingLicenseHelper;
import kd.bos.mservice.abi.schedule.AbstractABIScheduleExecutor;
import kd.bos.mservice.abishared.common.schedule.JobParamFactory;
import kd.bos.mservice.abishared.common.schedule.executer.ScheduleExecuterFactory;
import kd.bos.mservice.abishared.common.schedule.model.SchedulePO;
import kd.bos.mservice.abishared.common.schedule.model.SourceTableExtractDataJobParam;

public class SourceTableExtractDataScheduleExecutor extends AbstractABIScheduleExecutor {

    // 注册源表取数定时任务
    public static void regist() {
        ScheduleExecuterFactory.register("abiSourceTableExtractData", SourceTableExtractDataScheduleExecutor.class);
        JobParamFactory.register("abiSourceTableExtractData", new SourceTableExtractDataJobParamCreator());
    }


    @Override
    public ExecuteStateEnum execute(SchedulePO schedulePO, Map<String, Object> jobParam) throws AbstractException, SQLException {
        String tableId = schedulePO.getSourceID();
        String subjectId = (String) jobParam.get("subjectId");
        // A schedule stored without spaceId passes an empty string, not null, to the extraction.
        String spaceId = (String) jobParam.getOrDefault("spaceId", "");
        // 取数
        SourceTableDomain domain = new SourceTableDomain(dbExecutor, tx, userContext);

        try {
            domain.extractData(subjectId, tableId, true,
                    executeId, spaceId, TriggerTypeEnum.SCHEDULED);
        } catch (Exception e) {
            // Any failure, checked or not, leaves as a RuntimeException whose cause is the
            // original exception, which is the shape handleException inspects.
            throw new RuntimeException(e);
        }
        return null;
    }


    static class SourceTableExtractDataJobParamCreator implements JobParamFactory.IJobParamCreator {
        @Override
        public AbstractJobParam createJobParam(Map<String, Object> params) {
            SourceTableExtractDataJobParam jobParam = new SourceTableExtractDataJobParam();
            // The five required keys are read with toString, so a missing one throws
            // NullPointerException. userId and spaceId are copied as they are and may be null.
            jobParam.setPkId(params.get("pkId").toString());
            jobParam.setSourceName(params.get("name").toString());
            jobParam.setSourceId(params.get("tableId").toString());
            jobParam.setMethodName(params.get("JobType").toString());
            jobParam.setSubjectId(params.get("subjectId").toString());
            Map<String, Object> scheduleParams = jobParam.getScheduleParams();
            scheduleParams.put("creatorId", params.get("userId"));
            scheduleParams.put("spaceId", params.get("spaceId"));
            scheduleParams.put("subjectId", params.get("subjectId"));
            return jobParam;
        }
    }

    @Override
    public LicenseCheckResult checkLicense(String sourceId, long currUserId) {
        ILicenceChecker licenseChecker = LicenseCheckerUtil.getLicenseChecker();
        return licenseChecker.checkAppLicense(QingLicenseHelper.ABIEntranceTypeEnum.WORKBENCH.name(),
                String.valueOf(currUserId));
    }

}
