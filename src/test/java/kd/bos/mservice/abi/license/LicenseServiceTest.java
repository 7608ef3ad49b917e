/*
 * Checks `LicenseService` answers with both licence checkers registered as at start-up, for user
 * 1001 and with no leftover user context. The byte form answers JSON whose `data` holds
 * `hasLicense` and `message`. The entrance form answers a `LicenseCheckResult` and leaves a
 * current user context behind.
 */
package kd.bos.mservice.abi.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abi.common.security.COSMICLicenseChecker;
import kd.bos.mservice.abi.common.security.EncryptDataLicenseCheckerImpl;

class LicenseServiceTest {

    private final LicenseService service = new LicenseService();

    @BeforeEach
    void registerAsTheStartDoes() {
        CustomStrategyRegistrar.register(new EncryptDataLicenseCheckerImpl());
        CustomStrategyRegistrar.register(new COSMICLicenseChecker());
        RequestContext.get().setCurrUserId(1001L);
        UserContext.remove();
    }

    private JsonNode check(Map<String, String> params) throws Exception {
        // Decodes the answer as UTF-8 JSON and returns only its `data` node.
        return new ObjectMapper().readTree(new String(service.checkABILicense(params), StandardCharsets.UTF_8)).get("data");
    }

    @Test
    void theWorkbenchIsRefusedWithThePlatformsReason() throws Exception {
        JsonNode data = check(Map.of("entrance", "WORKBENCH"));
        assertFalse(data.get("hasLicense").asBoolean());
        assertEquals("user 1001 holds no licence of app abi for WORKBENCH", data.get("message").asText());
    }

    @Test
    void aFailureInsideAnswersNoLicence() throws Exception {
        // With no entrance the check fails inside. The answer is still a normal no-licence result,
        // with the message prefixed "check license error:" rather than a thrown exception.
        JsonNode data = check(new HashMap<>());
        assertFalse(data.get("hasLicense").asBoolean());
        assertTrue(data.get("message").asText().startsWith("check license error:"));
    }

    @Test
    void theEntranceFormAnswersTheSameResult() {
        LicenseCheckResult result = service.checkABILicenseByEntrance("WORKBENCH");
        assertFalse(result.isHasLicense());
        assertEquals("user 1001 holds no licence of app abi for WORKBENCH", result.getMessage());
        // The context was removed before the test, so this user context must have been set by the
        // entrance form from the request's user 1001.
        assertEquals("1001", UserContext.getCurrent().getUserId());
    }
}
